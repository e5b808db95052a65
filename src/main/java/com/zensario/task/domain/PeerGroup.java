/*
 * Persistent named group whose membership lives in access-control rows. A row of type
 * PEER_GROUP_LEADER or PEER_GROUP_MEMBER links a group (its subject) to a user (its accessor). The
 * static finders resolve either a single access control or all groups a user belongs to. isLeader
 * and toJson read the same rows to decide leadership, and toJson in ALL mode lists every row as a
 * member entry. Identity is the model id, while ordering is by name.
 */
package com.zensario.task.domain;

import com.zensario.base.domain.AccessControl;
import com.zensario.base.domain.AccessControlType;
import com.zensario.base.domain.User;
import com.zensario.base.RequestContext;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.model.Condition;
import com.zensario.model.ConditionClauseType;
import com.zensario.model.ConditionGroup;
import com.zensario.model.Model;
import com.zensario.model.ModelQueries;
import com.zensario.model.OrderBy;

import java.util.Collections;
import java.util.List;

public class PeerGroup extends Model implements Comparable{
  private static final long serialVersionUID=3079402483170080967L;
  /**
   * Returns null for a null input or for any access-control type other than leader or member;
   * otherwise it loads the group named by the row's subject.
   */
  public static PeerGroup fromAccessControl(AccessControl accessControl){
    if(accessControl==null){
      return null;
    }
    AccessControlType type=accessControl.getType();
    if(type==AccessControlType.PEER_GROUP_LEADER||type==AccessControlType.PEER_GROUP_MEMBER){
      return ModelQueries.findById(PeerGroup.class,accessControl.getSubject());
    }
    return null;
  }
  public static List<PeerGroup> findForUser(User user){
    // Builds the condition (TYPE is leader OR member) AND ACCESSOR is the user's id, then keeps
    // groups whose ID is among the matching rows' SUBJECT values; the list is sorted by name
    // before it is returned.
    ConditionGroup group=new ConditionGroup();
    Condition condition1=new Condition(ConditionClauseType.OR);
    condition1.addEqual("TYPE",AccessControlType.PEER_GROUP_LEADER);
    condition1.addEqual("TYPE",AccessControlType.PEER_GROUP_MEMBER);
    group.add(condition1);
    group.add(Condition.ofPairs(new String[]{"ACCESSOR",user.getId()}));
    Condition condition=new Condition();
    condition.addInSubquery("ID","SUBJECT","ACCESS_CONTROL",group.toCondition());
    List<PeerGroup> groups=ModelQueries.findAll(PeerGroup.class,condition);
    Collections.sort(groups);
    return groups;
  }
  private String name;
  private String description;
  public String getName(){
    return name;
  }
  public final void setName(String name){
    this.name=name;
  }
  public String getDescription(){
    return description;
  }
  public final void setDescription(String description){
    this.description=description;
  }
  /**
   * Equality and hashCode use only the id, so a set collapses copies of one group loaded by
   * separate queries.
   */
  public boolean equals(Object object){
    if(object instanceof PeerGroup){
      return getId().equals(((PeerGroup)object).getId());
    }
    return false;
  }
  public int hashCode(){
    return getId().hashCode();
  }
  public final boolean isLeader(User user){
    // True when at least one leader row exists for this group and user; member rows don't count.
    if(ModelQueries.count(AccessControl.class,Condition.ofPairs(new String[]{"SUBJECT",getId(),"ACCESSOR",user.getId(),"TYPE",AccessControlType.PEER_GROUP_LEADER.toString()}))>0){
      return true;
    }
    else{
      return false;
    }
  }
  public JsonObject toJson(JsonMode mode){
    JsonObject object=new JsonObject();
    object.putString("id",getId());
    object.putString("name",getName());
    object.putString("description",getDescription());
    List<AccessControl> accessControls=getAccessControls();
    // The leader flag is only ever added, never written as false, and it is skipped when there is
    // no request user.
    User user=RequestContext.getUser();
    if(user!=null&&accessControls.stream().anyMatch(accessControl->{
      if(accessControl.getType()==AccessControlType.PEER_GROUP_LEADER&&accessControl.getAccessor().equals(user.getId())){
        return true;
      }
      else{
        return false;
      }
    })){
      object.putBoolean("leader",true);
    }
    // Each access-control row becomes one entry, in creation order, and the current user's own
    // entry is tagged me.
    if(mode==JsonMode.ALL){
      object.putArray("users",array->{
        for(AccessControl accessControl:accessControls){
          JsonObject accessControlObject=accessControl.toJsonObject();
          if(user!=null&&accessControl.getAccessor().equals(user.getId())){
            accessControlObject.putBoolean("me",true);
          }
          array.addValue(accessControlObject);
        }
      });
    }
    return object;
  }
  private List<AccessControl> getAccessControls(){
    return ModelQueries.findAll(AccessControl.class,Condition.ofPairs(new String[]{"R_SUBJECT",getId()}),OrderBy.asc("R_CREATE_TIME"));
  }
  /**
   * Orders by name, and a group with a null name goes ahead of a named one. The cast throws
   * ClassCastException for an argument that is not a PeerGroup.
   */
  public int compareTo(Object object){
    PeerGroup peerGroup=(PeerGroup)object;
    if(name==null){
      return -1;
    }
    if(peerGroup.name==null){
      return 1;
    }
    return name.compareTo(peerGroup.name);
  }
}
