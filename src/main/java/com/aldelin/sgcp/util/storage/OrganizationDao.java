/*
 * Reads and writes the organization, dictionary and issue-draft tables through one writable
 * database opened in the constructor. Inserts skip organizations already stored under the same
 * parent, and dictionaries are replaced by name. Lookups rebuild Organization and PropertyDict
 * objects from cursor columns. Most public methods close the database when done, as does
 * findParentOrganization through findOrganizationById on a hit, so one instance serves one such
 * call. hasDictionary and findRecordId leave it open, which lets the insert and replace methods
 * call them first; saveIssueDraft also leaves it open.
 */
package com.aldelin.sgcp.util.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.aldelin.sgcp.bean.Organization;
import com.aldelin.sgcp.bean.OrganizationList;
import com.aldelin.sgcp.bean.PropertyDict;
import com.aldelin.sgcp.bean.PropertyDictSimple;
import com.aldelin.sgcp.util.ErrorLogger;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class OrganizationDao {
  private DatabaseHelper dbHelper;
  private SQLiteDatabase database;

  public OrganizationDao(Context context) {
    // Version 1 with a no-op upgrade, so the schema comes only from DatabaseHelper.onCreate.
    dbHelper = new DatabaseHelper(context, "aldelinDB", null, 1);
    database = dbHelper.getWritableDatabase();
  }

  public void close() {
    database.close();
    dbHelper.close();
  }

  /**
   * 插入查询的组织结构信息
   */
  public synchronized void insertOrganizations(List<Organization> organizations,
      Organization parentOrg) {
    for (Organization organization : organizations) {
      // An empty result means no row has this orgId under this parent, so only new pairs are
      // inserted. With a null parentOrg the lookup always returns empty, and the row gets an empty
      // orgParentId.
      String org = findRecordId(organization, parentOrg);
      if (org == null || org.equals("")) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("orgName", organization.getOrgName());
        contentValues.put("orgId", organization.getId());
        contentValues.put("orgInternalCode", organization.getOrgInternalCode());
        contentValues.put("initial", organization.getInitial());
        contentValues.put("orgLevel", organization.getOrgLevel().getInternalId());
        contentValues.put("orgType", organization.getOrgType().getInternalId());
        if (parentOrg != null) {
          contentValues.put("orgParentId", parentOrg.getId());
        } else {
          contentValues.put("orgParentId", "");
        }
        database.insert("orgDatabase", "_id", contentValues);
      }
    }
    // Closes even when nothing was inserted; the instance cannot be reused afterwards.
    close();
  }

  /**
   * 插入单个组织节点，父节点id记为-1
   */
  public synchronized void insertOrganization(Organization organization) {
    // Top-level organizations are stored under parent id -1, and the duplicate check uses that
    // same parent.
    Organization rootParent = new Organization();
    rootParent.setId("-1");
    String org = findRecordId(organization, rootParent);
    if (org == null || org.equals("")) {
      ContentValues contentValues = new ContentValues();
      contentValues.put("orgName", organization.getOrgName());
      contentValues.put("orgId", organization.getId());
      contentValues.put("orgInternalCode", organization.getOrgInternalCode());
      contentValues.put("initial", organization.getInitial());
      // Level and type are optional here; a missing one leaves its column null.
      if (organization.getOrgLevel() != null) {
        contentValues.put("orgLevel", organization.getOrgLevel().getInternalId());
      }
      if (organization.getOrgType() != null) {
        contentValues.put("orgType", organization.getOrgType().getInternalId());
      }
      contentValues.put("orgParentId", -1);
      database.insert("orgDatabase", "_id", contentValues);
    }
    close();
  }

  /**
   * 根据字典名称更新相应的字典信息
   */
  public synchronized void replaceDictionaries(List<? extends PropertyDict> propertyDicts,
      String dictionaryName) {
    // Old rows for this name go first, so afterwards the table holds exactly the given list for
    // it; an empty list leaves none.
    if (hasDictionary(dictionaryName)) {
      database.delete("dictionaryDatabase", " dictionaryName = ? ", new String[] {
          dictionaryName
      });
    }
    for (PropertyDict propertyDict : propertyDicts) {
      ContentValues contentValues = new ContentValues();
      contentValues.put("displayName", propertyDict.getDisplayName());
      contentValues.put("id", propertyDict.getId());
      contentValues.put("displaySeq", propertyDict.getDisplaySeq());
      contentValues.put("dictionaryName", dictionaryName);
      contentValues.put("internalId", propertyDict.getInternalId());
      contentValues.put("typeId", propertyDict.getTypeId());
      database.insert("dictionaryDatabase", "_id", contentValues);
    }
    close();
  }

  /**
   * 根据字典名称查询，返回相应的字典信息
   */
  public synchronized List<PropertyDict> getDictionaries(String dictionaryName) {
    List<PropertyDict> dicts = new ArrayList<PropertyDict>();
    Cursor cursor = database.query("dictionaryDatabase", null, " dictionaryName = ? ",
        new String[] {
          dictionaryName
        }, null, null, null);
    PropertyDict propertyDict;
    while (cursor.moveToNext()) {
      propertyDict = new PropertyDictSimple();
      // Positions follow the dictionaryDatabase create order: 1 displayName, 2 id, 3 displaySeq.
      propertyDict.setDisplayName(cursor.getString(1));
      propertyDict.setId(cursor.getString(2));
      propertyDict.setDisplaySeq(cursor.getInt(3));
      propertyDict.setInternalId(cursor.getInt(cursor.getColumnIndex("internalId")));
      propertyDict.setTypeId(cursor.getString(cursor.getColumnIndex("typeId")));
      dicts.add(propertyDict);
    }
    cursor.close();
    close();
    return dicts;
  }

  public synchronized boolean hasDictionary(String dictionaryName) {
    Cursor cursor = database.query("dictionaryDatabase", null, " dictionaryName = ? ",
        new String[] {
          dictionaryName
        }, null, null, null);
    // Any one matching row is enough; the cursor is closed on both paths.
    if (cursor.moveToNext()) {
      cursor.close();
      return true;
    }
    cursor.close();
    return false;
  }

  /**
   * 根据组织中心数据判定本地数据库中是否已经存在相应的数据
   */
  public synchronized String findRecordId(Organization organization, Organization parentOrg) {
    if (parentOrg == null) {
      return "";
    }
    // For organization 12 under parent 5 this becomes "orgId = ? AND orgParentId = ?" with ["12",
    // "5"]. A null organization matches any child of the parent.
    String selection = (organization == null ? "" : "orgId = ? AND") + " orgParentId = ?";
    Cursor cursor = database.query("orgDatabase", null, selection,
        organization == null ? new String[] {
          "" + parentOrg.getId()
        } : new String[] {
            "" + organization.getId(), "" + parentOrg.getId()
        }, null, null, null);
    String recordId = "";
    while (cursor.moveToNext()) {
      // Column 0 is _id; only the first match is returned, or "" when none matches.
      recordId = cursor.getString(0);
      cursor.close();
      return recordId;
    }
    cursor.close();
    return recordId;
  }

  /**
   * 根据子节点组织结构信息查询到父节点组织结构数据
   */
  public Organization findParentOrganization(Organization organization) {
    if (organization == null) {
      return null;
    }
    Organization parentOrg;
    Cursor cursor = database.query("orgDatabase", null, "orgId = ?", new String[] {
      "" + organization.getId()
    }, null, null, null);

    String orgParentId = "";
    while (cursor.moveToNext()) {
      // Column 3 is orgParentId; the first matching row decides the parent.
      orgParentId = cursor.getString(3);
      cursor.close();
      // The lookup yields a non-null, possibly empty Organization, so null comes only from a null
      // argument or an unknown child.
      parentOrg = findOrganizationById(orgParentId);
      return parentOrg;
    }
    cursor.close();
    return null;
  }

  /**
   * 根据组织id查询相关的组织数据
   */
  public Organization findOrganizationById(String orgId) {
    Organization organization;
    Cursor cursor = database.query("orgDatabase", null, "orgId = ?", new String[] {
      "" + orgId
    }, null, null, null);
    // Created before the query, so a miss yields an Organization with no fields set rather than
    // null.
    organization = new Organization();
    if (cursor.moveToNext()) {
      organization.setOrgName(cursor.getString(1));
      organization.setId(cursor.getString(2));
      organization.setOrgInternalCode(cursor.getString(4));
      organization.setInitial(cursor.getString(5));
      organization.setOrgLevel(new PropertyDict().setInternalId(cursor.getInt(6)));
      organization.setOrgType(new PropertyDict().setInternalId(cursor.getInt(7)));
      cursor.close();
      // Closing happens only on a hit; a miss leaves the database open.
      close();
    } else {
      cursor.close();
    }
    return organization;
  }

  /**
   * 根据父节点组织id查询所有的子节点
   */
  public OrganizationList findChildOrganizations(String parentOrgId) {
    OrganizationList organizationList = new OrganizationList();
    if (parentOrgId == null || parentOrgId.equals("")) {
      return organizationList;
    }
    List<Organization> orgList = new ArrayList<Organization>();
    Organization organization;
    Cursor cursor = database.query("orgDatabase", null, "orgParentId = ?", new String[] {
      parentOrgId
    }, null, null, null);
    while (cursor.moveToNext()) {
      organization = new Organization();
      organization.setOrgName(cursor.getString(1));
      organization.setId(cursor.getString(2));
      organization.setOrgInternalCode(cursor.getString(4));
      organization.setInitial(cursor.getString(5));
      organization.setOrgLevel(new PropertyDict().setInternalId(cursor.getInt(6)));
      int orgType = cursor.getInt(7);
      organization.setOrgType(new PropertyDict().setInternalId(orgType));
      // Only children with orgType 0 are listed; others are read and dropped.
      if (orgType == 0) {
        orgList.add(organization);
      }
    }
    cursor.close();
    Cursor orgCursor = database.query("orgDatabase", null, "orgId = ?", new String[] {
      "" + parentOrgId
    }, null, null, null);
    while (orgCursor.moveToNext()) {
      organization = new Organization();
      organization.setOrgName(orgCursor.getString(1));
      organization.setId(orgCursor.getString(2));
      organization.setOrgInternalCode(orgCursor.getString(4));
      organization.setInitial(orgCursor.getString(5));
      organization.setOrgLevel(new PropertyDict().setInternalId(orgCursor.getInt(6)));
      int orgType = orgCursor.getInt(7);
      organization.setOrgType(new PropertyDict().setInternalId(orgType));
      // The parent becomes currentOrg only when its own type is also 0; otherwise currentOrg stays
      // unset.
      if (orgType == 0) {
        organizationList.setCurrentOrg(organization);
      }
    }
    orgCursor.close();
    close();
    organizationList.setChildOrgList(orgList);
    // Sorts children by initial with an English Collator; the raw Comparator's Object overload
    // casts and delegates to the typed compare.
    Collections.sort(orgList, new Comparator() {

      @Override
      public int compare(Object organization1st, Object organization2nd) {
        return compare((Organization) organization1st, (Organization) organization2nd);
      }

      public int compare(Organization organization1st, Organization organization2nd) {
        String initial1 = organization1st.getInitial(), initial2 = organization2nd.getInitial();
        return Collator.getInstance(Locale.ENGLISH).compare(initial1, initial2);
      }
    });
    return organizationList;
  }

  /**
   * 插入事件草稿信息
   */
  public synchronized long saveIssueDraft(String issue) {
    ContentValues values = new ContentValues();
    values.put("json_data", issue);
    // Returns the new row id, or -1 on failure; the database is left open.
    return database.insert("IssueDraft", "_id", values);
  }

  /**
   * 查出所有事件草稿
   */
  public HashMap<Integer, String> getIssueDrafts() {
    Cursor cursor = database.query("IssueDraft", null, null, null, null, null, null);
    HashMap<Integer, String> results = new HashMap<Integer, String>();
    // Keys are draft _id values and values are the stored JSON text.
    while (cursor.moveToNext()) {
      results.put(cursor.getInt(cursor.getColumnIndex("_id")),
          cursor.getString(cursor.getColumnIndex("json_data")));
      ErrorLogger.log("事件草稿数据库查询:" + "id=" + cursor.getInt(cursor.getColumnIndex("_id"))
          + "   value:" + cursor.getString(cursor.getColumnIndex("json_data")));
    }
    cursor.close();
    close();
    return results;
  }

  /**
   * 根据草稿id更新事件草稿信息
   */
  public synchronized int updateIssueDraft(String issueId, String newValues) {
    ContentValues values = new ContentValues();
    values.put("json_data", newValues);
    // Returns the number of rows changed, 0 when no draft has that id.
    int count = database.update("IssueDraft", values, "_id=?", new String[] {
      issueId
    });
    close();
    return count;
  }

  /**
   * 根据草稿id删除事件草稿
   */
  public synchronized int deleteIssueDraft(String issueId) {
    int count = database.delete("IssueDraft", "_id=?", new String[] {
      issueId
    });
    close();
    return count;
  }
}
