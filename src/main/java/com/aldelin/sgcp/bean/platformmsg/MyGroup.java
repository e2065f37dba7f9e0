/*
 * A contact group with a numeric id, a name, a remark and its members as Contacter objects, each
 * of which exposes only a name. The class has getters and no setters.
 */
package com.aldelin.sgcp.bean.platformmsg;

import java.io.Serializable;
import java.util.List;

public class MyGroup implements Serializable {

	private static final long serialVersionUID = 1L;
	private Long myGroup_id;
	private String myGroup_name;
	private String myGroup_remark;
	private List<Contacter> singleContacters;

	public Long getMyGroup_id() {
		return myGroup_id;
	}

	public String getMyGroup_name() {
		return myGroup_name;
	}

	public String getMyGroup_remark() {
		return myGroup_remark;
	}

	public List<Contacter> getSingleContacters() {
		return singleContacters;
	}
}
