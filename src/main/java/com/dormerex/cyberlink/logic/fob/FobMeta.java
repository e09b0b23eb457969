/*
 * Carries per-fob metadata: name, serial and expiry text exposed through IFobMeta, plus numeric
 * ids and a pending-delete value. Instances sort by name alone.
 */
package com.dormerex.cyberlink.logic.fob;

public class FobMeta implements Comparable<FobMeta>, IFobMeta {
  private int contactId;
  private String fobId;
  private String name;
  private String serial;
  private int fobConfigId;
  private int serverConfigId;
  private String expires;
  private int accessId;
  private int pendingDelete;

  @Override
  public int compareTo(FobMeta other) {
    // Orders by name only, so two metas with equal names compare as 0, and a null name throws
    // NullPointerException.
    return name.compareTo(other.name);
  }

  public String getFobId() {
    return fobId;
  }

  @Override
  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  @Override
  public String getSerial() {
    return serial;
  }

  public void setSerial(String serial) {
    this.serial = serial;
  }

  public int getContactId() {
    return contactId;
  }

  public int getFobConfigId() {
    return fobConfigId;
  }

  public int getServerConfigId() {
    return serverConfigId;
  }

  public int getPendingDelete() {
    return pendingDelete;
  }

  /**
   * FobSettingsHelper.getFobStatus fills only this and the access id.
   */
  public void setFobConfigId(int fobConfigId) {
    this.fobConfigId = fobConfigId;
  }

  public int getAccessId() {
    return accessId;
  }

  public void setAccessId(int accessId) {
    this.accessId = accessId;
  }

  @Override
  public String getExpires() {
    return expires;
  }

  public void setExpires(String expires) {
    this.expires = expires;
  }
}
