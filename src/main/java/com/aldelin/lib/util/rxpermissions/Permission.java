package com.aldelin.lib.util.rxpermissions;

/**
 * Holder class of a permission result. It contains the name of the permission and whether if it has
 * been granted or not.
 */
public class Permission {
    /**
     * Name of the permission.
     */
    public final String name;
    /**
     * Indicates if the permission has been granted.
     */
    public final boolean granted;

    /**
     * 是否应显示请求该权限的说明（shouldShowRequestPermissionRationale 的结果）
     */
    public final boolean shouldShowRationale;

    /**
     * Constructor for Permission result.
     *
     * @param name                name of the permission
     * @param granted             indicates if the permission has been granted
     * @param shouldShowRationale 是否应显示请求该权限的说明
     */
    public Permission(String name, boolean granted, boolean shouldShowRationale) {
        this.name = name;
        this.granted = granted;
        this.shouldShowRationale = shouldShowRationale;
    }

    /**
     * Override equals to have reliable granted comparison.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Permission that = (Permission) o;

        if (granted != that.granted) return false;
        if (shouldShowRationale != that.shouldShowRationale) return false;
        return name.equals(that.name);
    }

    /**
     * Override hashCode to have reliable granted comparison.
     */
    @Override
    public int hashCode() {
        int result = name.hashCode();
        result = 31 * result + (granted ? 1 : 0);
        result = 31 * result + (shouldShowRationale ? 1 : 0);
        return result;
    }

    @Override
    public String toString() {
        return "Permission{" +
                "name='" + name + '\'' +
                ", granted=" + granted +
                ", shouldShowRequestPermissionRationale=" + shouldShowRationale +
                '}';
    }
}
