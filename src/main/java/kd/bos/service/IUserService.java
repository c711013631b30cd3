/*
 * Declares lookups for a user's departments, the departments they are in charge of, their company
 * and their id, plus a per-user setting write; getDefInstance supplies a default implementation.
 */
package kd.bos.service;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public interface IUserService {
  /**
   * Builds a new DefaultUserService on every call, so callers receive no shared instance from
   * here.
   */
  static IUserService getDefInstance() {
    return new DefaultUserService();
  }
  
  List<Long> getCurrentUserInchargeDept(long userId);
  
  List<Long> getCurrentUserInchargeDepts(long userId);
  
  List<Long> getCurrentUserDept(long userId);
  
  List<Long> getCurrentUserDepts(long userId);
  
  /**
   * Targets the user named by userId rather than the current user.
   */
  void setSetting(long userId, String key, String value);
  
  DynamicObject getCurrentUser(String selectFields);
  
  DynamicObjectCollection getCurrentUserInchargeDeptCollection(String selectFields);
  
  DynamicObjectCollection getCurrentUserInchargeDeptsCollection(String selectFields);
  
  DynamicObjectCollection getCurrentUserDeptCollection(String selectFields);
  
  DynamicObjectCollection getCurrentUserDeptsCollection(String selectFields);
  
  Map<String, Object> getCurrentUserCompany();
  
  long getCurrentUserId();
}
