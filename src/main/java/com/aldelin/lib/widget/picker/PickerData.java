/*
 * Holds a three-level tree for a picker: sections contain categories, categories contain items,
 * and each level carries a name. The getters return the stored lists themselves, so a list that
 * was never assigned comes back null.
 */
package com.aldelin.lib.widget.picker;

import java.util.List;

public class PickerData {
    private List<PickerSection> sections;

    public List<PickerSection> getSections() {
        return sections;
    }

    public static class PickerSection {
        private String name;
        private List<PickerCategory> categories;

        public String getName() {
            return name;
        }

        public List<PickerCategory> getCategories() {
            return categories;
        }
    }

    /**
     * Category name and code can be set from outside, but the code has no getter in this class.
     */
    public static class PickerCategory {
        private String name;
        private int code;
        private List<PickerItem> items;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setCode(int code) {
            this.code = code;
        }

        public List<PickerItem> getItems() {
            return items;
        }
    }

    public static class PickerItem {
        private String name;

        public String getName() {
            return name;
        }
    }
}
