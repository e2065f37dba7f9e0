/*
 * Extends ServiceRecord, so the record's own display text, including serviceMembers and
 * serviceObjects, sits beside structured lists here: member entries with ids, object entries with
 * types, and attachments. All three lists have getters only and stay null when not filled.
 */
package com.aldelin.sgcp.bean.moodlog;

import com.aldelin.sgcp.bean.ServiceRecord;
import com.aldelin.sgcp.bean.ServiceRecordAttachment;
import com.aldelin.sgcp.bean.ServiceRecordRelyMember;
import com.aldelin.sgcp.bean.ServiceRecordRelyObject;

import java.util.List;

/**
 * A service record with its members, objects and files, as the editor shows it.
 */
public class ServiceRecordVo extends ServiceRecord {

	private static final long serialVersionUID = 1L;
	private List<ServiceRecordRelyMember> members;
	private List<ServiceRecordRelyObject> objects;
	private List<ServiceRecordAttachment> serviceRecordAttachments;

	public List<ServiceRecordRelyMember> getMembers() {
		return members;
	}

	public List<ServiceRecordRelyObject> getObjects() {
		return objects;
	}

	public List<ServiceRecordAttachment> getServiceRecordAttachments() {
		return serviceRecordAttachments;
	}
}
