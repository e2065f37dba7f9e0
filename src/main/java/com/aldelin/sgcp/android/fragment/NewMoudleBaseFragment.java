/*
 * Builds a list of Moudle entries for one named group from a raw XML resource, and serves as the
 * shared loader for module list fragments. prepareData parses the resource and collects every
 * element whose tag matches the group name. It then hands that list to analyeNodeList, which walks
 * the elements recursively and appends modules to the caller's list in document order.
 */
package com.aldelin.sgcp.android.fragment;

import android.support.v4.app.Fragment;

import com.aldelin.sgcp.bean.Moudle;
import com.aldelin.sgcp.util.ToastUtil;
import com.aldelin.sgcp.util.XmlParser;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 父Fragment, 用来读取配置模块信息
 */

public class NewMoudleBaseFragment extends Fragment {
	/**
	 * 读取元素生成每组界面
	 */
	public List<Moudle> prepareData(int raw_moudle, String group_name) {
		// This list is returned even when parsing throws, so callers get an empty or partial list
		// instead of an exception.
		List<Moudle> moudleList = new ArrayList<Moudle>();
		try {
			XmlParser moudleParser = new XmlParser(getResources()
					.openRawResource(raw_moudle));
			Element moudleElement = moudleParser.parse().getDocumentElement();
			NodeList rootList = moudleElement.getElementsByTagName(group_name);
			analyeNodeList(rootList, moudleList);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return moudleList;
	}

	private void analyeNodeList(NodeList groupList, List<Moudle> moudleList) {
		try {
			for (int i = 0; i < groupList.getLength(); i++) {
				Node node = groupList.item(i);
				// Only childless elements become modules. A node with children, or a node that is
				// not an element, is descended into instead, so module leaves can sit at any depth
				// under the group tag.
				if (node.getNodeType() == Node.ELEMENT_NODE
						&& !node.hasChildNodes()) {
					Element element = (Element) node;
					String p = element.getAttribute("permission");
					if (p == null || p.equals("access")) {
						Moudle moudle = new Moudle();
						String name = element.getAttribute("name");
						String className = element.getAttribute("class");
						String icon = element.getAttribute("icon");
						String path = element.getAttribute("path");
						String request_moudlename = element
								.getAttribute("request_moudlename");
						String subsetnum = "";
						String subsetname = "";
						// subsetnum and subsetname stay "" when the attribute is absent; the other
						// attributes are read without this check.
						if (element.hasAttribute("subsetnum")) {
							subsetnum = element.getAttribute("subsetnum");
						}
						if (element.hasAttribute("subsetname")) {
							subsetname = element.getAttribute("subsetname");
						}
						String used = element.getAttribute("used");
						String show = element.getAttribute("show");

						Class<?> claz = null;
						// The literal text "null" in the class attribute means no target class.
						// Otherwise a non-empty name is loaded by reflection and set on the
						// module.
						if (!className.equals("null")) {
							if (ToastUtil.isNotEmpty(className)) {
								claz = Class.forName(className);
							}
						}
						moudle.setIconRes(ToastUtil.getIconRes(icon));
						moudle.setName(name);
						moudle.setPath(path);
						moudle.setSubsetname(subsetname);
						moudle.setSubsetnum(subsetnum);
						moudle.setShow(show);
						moudle.setUsed(used);
						moudle.setmRequestMoudleName(request_moudlename);
						if (claz != null) {
							moudle.setClass(claz);
						}
						// A module whose used attribute is exactly "false" is built but never
						// added.
						if (!used.equals("false")) {
							moudleList.add(moudle);
						}
					}
				} else {
					analyeNodeList(node.getChildNodes(), moudleList);
				}
			}
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}

}
