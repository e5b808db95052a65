/*
 * Persistent task record that acts as a question (the default type), a ticket or a plain task,
 * attached to a channel and counting its non-note answers. The description is stored as HTML
 * produced from the editor input and is rendered again on every read. A free-form JSON blob holds
 * extras such as attached file ids. Access is decided by canView, whose ticket branch consults
 * peer-group access controls, and the same relations feed getParticipants and the mode-dependent
 * toJson.
 */
package com.zensario.task.domain;

import com.zensario.base.domain.AccessControl;
import com.zensario.base.domain.AccessControlType;
import com.zensario.base.domain.Account;
import com.zensario.base.domain.Mapping;
import com.zensario.base.domain.MappingType;
import com.zensario.base.domain.Upload;
import com.zensario.base.domain.User;
import com.zensario.base.domain.Users;
import com.zensario.base.domain.WatchType;
import com.zensario.base.RequestContext;
import com.zensario.base.tool.text.TextMode;
import com.zensario.book.domain.InlineImageImporter;
import com.zensario.book.domain.Publishing;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonConverter;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.json.JsonParser;
import com.zensario.model.Condition;
import com.zensario.model.Model;
import com.zensario.model.ModelQueries;
import com.zensario.model.OrderBy;
import com.zensario.model.Unversioned;
import com.zensario.model.annotation.OnInsert;
import com.zensario.model.annotation.OnSave;
import com.zensario.model.annotation.OnSelect;
import com.zensario.outline.RichEditorRenderer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;

/**
 * Each annotation names a ModelAction class that the model layer invokes at that lifecycle point.
 */
@OnInsert(handler=TaskAfterCreate.class)
@OnSelect(handler=TaskAfterUpdate.class)
@OnSave(handler=TaskBeforeDelete.class)
public class Task extends Model{
  private static final long serialVersionUID=2050799379075883273L;
  public static Task findById(String id){
    return ModelQueries.findById(Task.class,id);
  }
  public static List<Task> findByCategoryId(String categoryId){
    // Selects tasks whose id appears as a target in the category-map rows for the given category.
    return ModelQueries.findAll(Task.class,condition->{
      condition.addInSubquery("R_ID","R_TARGET_ID","R_CATEGORY_MAP",condition1->{
        condition1.addEqual("R_CATEGORY_ID",categoryId);
      });
    });
  }
  private TaskType type;
  private String title;
  private String assignee;
  @Unversioned
  private String description;
  private int answerCount;
  private String json;
  /**
   * Parsed, cached form of json, built lazily by getJson.
   */
  private JsonObject jsonObject;
  private Channel channel;
  public TaskType getType(){
    if(type==null){
      return TaskType.QA;
    }
    return type;
  }
  public final void setType(TaskType type){
    this.type=type;
  }
  /**
   * getType reports QA for a null type, but isTicket and isTask compare the raw field, so a task
   * with a null type is neither.
   */
  public boolean isTicket(){
    if(type==TaskType.TICKET){
      return true;
    }
    return false;
  }
  public boolean isTask(){
    if(type==TaskType.TASK){
      return true;
    }
    return false;
  }
  public String getTitle(){
    return title;
  }
  public final void setTitle(String title){
    this.title=title;
  }
  public String getTitleHtml(){
    if(title==null){
      return null;
    }
    // Newlines become spaces before the HTML conversion, which keeps the title on one line.
    return TextMode.HTML.get(title.replace("\n"," "));
  }
  public String getInitialTitleHtml(){
    // Reads the value held as initial data under TITLE, so an unsaved title edit does not show
    // here.
    Object initialTitle=getInitialData("TITLE");
    if(initialTitle==null){
      return null;
    }
    return TextMode.HTML.get(((String)initialTitle).replace("\n"," "));
  }
  public String getAssignee(){
    return assignee;
  }
  public final void setAssignee(String assignee){
    this.assignee=assignee;
  }
  public User getAssigneeUser(){
    return Users.findUser(assignee);
  }
  public String getDescription(){
    // The field keeps the stored editor HTML, and callers always receive the rendered form.
    return new RichEditorRenderer().render(description,true);
  }
  public final void setDescription(String description){
    // Embedded data URIs are converted first, and the result then goes through the renderer's
    // toHtml, so the stored HTML comes from the converted text rather than the raw input.
    InlineImageImporter mInlineImageImporter=new InlineImageImporter();
    String html=mInlineImageImporter.convertDataUris(description);
    this.description=new RichEditorRenderer().toHtml(html);
  }
  public String getInitialDescription(){
    return new RichEditorRenderer().render((String)getInitialData("DESCRIPTION"),true);
  }
  public JsonObject getJson(){
    // Parses json once, and a blank string yields an empty object. Changes made to the returned
    // object are persisted only after they are passed to setJson.
    if(jsonObject==null){
      if(StringUtils.isBlank(json)){
        jsonObject=new JsonObject();
      }
      else{
        jsonObject=(JsonObject)new JsonParser(json).parseValue();
      }
    }
    return jsonObject;
  }
  public final void setJson(JsonObject jsonObject){
    // Only the string is updated and the cached object is left as it is, which is why addFile
    // edits the object from getJson and passes that same instance back.
    json=jsonObject.render();
  }
  public final void addAnswer(Answer answer){
    // Notes are saved but not counted. The answer is linked and saved before the task, so the new
    // count is stored as well.
    if(!answer.isNote()){
      answerCount=answerCount+1;
    }
    answer.setAttribute("R_TASK_ID",getId());
    answer.save();
    save();
  }
  public final void removeAnswer(Answer answer){
    // Only adjusts and saves the count; the answer row itself is left untouched here.
    if(!answer.isNote()){
      answerCount=answerCount-1;
    }
    save();
  }
  public List<Answer> getAnswers(){
    // Only rows of type ANSWER are returned, oldest first.
    return ModelQueries.findAll(Answer.class,condition->{
      condition.addEqual("R_TASK_ID",getId());
      condition.addEqual("R_TYPE",AnswerType.ANSWER);
    },OrderBy.asc("R_CREATE_TIME"));
  }
  public int getAnswerCount(){
    return answerCount;
  }
  public Channel getChannel(){
    // Resolved once from the R_CHANNEL_ID attribute and then cached; setChannel keeps the cache
    // and the attribute in step.
    if(channel==null){
      channel=Channel.findById(getStringAttribute("R_CHANNEL_ID"));
    }
    return channel;
  }
  public final void setChannel(Channel channel){
    if(channel==null){
      throw new NullPointerException();
    }
    this.channel=channel;
    setAttribute("R_CHANNEL_ID",channel.getId());
  }
  public List<Category> getCategories(){
    return new ArrayList<Category>(ModelQueries.findAll(Category.class,condition->{
      condition.addInSubquery("R_ID","R_CATEGORY_ID","R_CATEGORY_MAP",condition1->{
        condition1.addEqual("R_TARGET_ID",getId());
      });
    }));
  }
  public boolean isEditable(){
    return isCreatedBy(RequestContext.getUser());
  }
  public final boolean isCreatedBy(User user){
    // Anonymous users and users without a userid are never creators.
    if(user==null||user.getUserid()==null){
      return false;
    }
    String creator=getCreator();
    if(Strings.CS.equals(user.getUserid(),creator)){
      return true;
    }
    // Otherwise the ids are compared with any trailing @mcp removed from both, so u1@mcp counts as
    // the creator of a task made by u1, and the reverse also holds.
    return Strings.CS.equals(Strings.CS.removeEnd(user.getUserid(),"@mcp"),Strings.CS.removeEnd(creator,"@mcp"));
  }
  public boolean isRemovable(){
    // Only the creator may remove a task, and only while no non-note answer is counted.
    if(getAnswerCount()==0&&isEditable()){
      return true;
    }
    return false;
  }
  public String getUrl(){
    StringBuilder builder=new StringBuilder();
    // Joins the link of the channel's publishing, /most_recent/ and the task id.
    builder.append(getChannel().getPublishing().getLink());
    builder.append("/most_recent/");
    builder.append(getId());
    return builder.toString();
  }
  public String getForumUrl(){
    String url;
    Channel channel=getChannel();
    Publishing pub=channel.getPublishing();
    // A channel without a publishing falls back to the forum path built from the channel id.
    if(pub==null){
      url="/r/forum/most_recent/"+channel.getId();
    }
    else{
      url=pub.getLink();
    }
    return url;
  }
  public boolean isChanged(){
    // Compares the current title and the stored description HTML with their initial values;
    // TaskAfterUpdate uses this result to skip events when neither changed.
    if(!Strings.CS.equals(title,(String)getInitialData("TITLE"))){
      return true;
    }
    if(!Strings.CS.equals(description,(String)getInitialData("DESCRIPTION"))){
      return true;
    }
    return false;
  }
  public Set<PeerGroup> getPeerGroups(){
    // Returns the groups named as accessor in this task's TICKET_PEER_GROUP rows; the HashSet
    // relies on PeerGroup's id-based equality.
    return new HashSet<PeerGroup>(ModelQueries.findAll(PeerGroup.class,condition->{
      condition.addInSubquery("R_ID","R_ACCESSOR","R_ACCESS_CONTROL",condition1->{
        condition1.addEqual("R_SUBJECT",getId());
        condition1.addEqual("R_TYPE",AccessControlType.TICKET_PEER_GROUP);
      });
    }));
  }
  public final boolean canView(User user){
    Channel channel;
    // A missing channel, or a channel the user can't access, hides a task of every type.
    if((channel=getChannel())==null||channel.isAccessibleBy(user)==false){
      return false;
    }
    // A ticket needs a signed-in user who is its creator, who is in a peer group the ticket is
    // shared with, or who is a writer owning or collaborating on the channel. Other types are
    // visible to anyone who passes the channel check.
    if(isTicket()){
      if(user==null){
        return false;
      }
      if(user.getUserid().equals(getCreator())){
        return true;
      }
      List<PeerGroup> myPeerGroups=PeerGroup.findForUser(user);
      List<AccessControl> accessControls=ModelQueries.findAll(AccessControl.class,Condition.ofPairs(new String[]{"R_TYPE",AccessControlType.TICKET_PEER_GROUP.toString(),"R_SUBJECT",getId()}));
      for(AccessControl accessControl:accessControls){
        for(PeerGroup peerGroup:myPeerGroups){
          // Matches the user's leader and member groups against the groups the ticket grants.
          if(peerGroup.getId().equals(accessControl.getAccessor())){
            return true;
          }
        }
      }
      if(user.isWriter()&&channel.isOwnerOrCollaborator(user)){
        return true;
      }
      return false;
    }
    return true;
  }
  public List<User> getParticipants(){
    Channel channel=getChannel();
    // Channel participants come first, and the creator is added for every type except TASK.
    List<User> users=new ArrayList<User>(channel.getParticipants());
    if(isTask()==false){
      User user=Users.findUser(getCreator());
      if(user!=null){
        users.add(user);
      }
      if(isTicket()){
        // A ticket adds the accounts that lead or belong to any peer group linked to it by a
        // TICKET_PEER_GROUP row.
        List<Account> accounts=ModelQueries.findAll(Account.class,condition->{
          condition.addInSubquery("ID","ACCESSOR","ACCESS_CONTROL",condition1->{
            condition1.addInValues("TYPE",AccessControlType.PEER_GROUP_LEADER,AccessControlType.PEER_GROUP_MEMBER);
            condition1.addInSubquery("SUBJECT","ACCESSOR","ACCESS_CONTROL",condition2->{
              condition2.addEqual("TYPE",AccessControlType.TICKET_PEER_GROUP);
              condition2.addEqual("SUBJECT",getId());
            });
          });
        });
        for(Account account:accounts){
          users.add(account.getUser());
        }
      }
      else{
        // Other types add task watchers matched by userid and, separately, by account email, and
        // then the author of each answer.
        List<User> watchers=ModelQueries.findAll(User.class,condition->{
          condition.addInSubquery("R_USERID","R_CREATOR","R_WATCH",condition1->{
            condition1.addEqual("R_TYPE",WatchType.TASK);
            condition1.addEqual("R_SUBJECT",getId());
          });
        });
        users.addAll(watchers);
        List<Account> watchers2=ModelQueries.findAll(Account.class,condition->{
          condition.addInSubquery("R_EMAIL","R_CREATOR","R_WATCH",condition1->{
            condition1.addEqual("R_TYPE",WatchType.TASK);
            condition1.addEqual("R_SUBJECT",getId());
          });
        });
        for(Account account:watchers2){
          users.add(account.getUser());
        }
        List<Answer> answers=getAnswers();
        for(Answer answer:answers){
          User answerUser;
          if((answerUser=Users.findUser(answer.getCreator()))!=null){
            users.add(answerUser);
          }
        }
      }
    }
    // Deduplicates by id while keeping the order of first occurrence, so a channel participant who
    // also watches the task appears once. The copy-on-write list lets callers modify it while
    // iterating without a ConcurrentModificationException.
    List<User> result=new CopyOnWriteArrayList<User>();
    Set<String> set=new HashSet<String>();
    for(User user:users){
      String userid=user.getId();
      if(!set.contains(userid)){
        set.add(userid);
        result.add(user);
      }
    }
    return result;
  }
  public final void addFile(Upload upload){
    JsonObject json=getJson();
    // Appends to an existing files array, or creates one holding only this upload id; duplicate
    // ids are not checked.
    JsonArray filesArray=json.getArray("files");
    if(filesArray!=null){
      filesArray.addObject(fileObject->{
        fileObject.putString("id",upload.getId());
      });
    }
    else{
      json.putArray("files",array->{
        array.addObject(fileObject->{
          fileObject.putString("id",upload.getId());
        });
      });
    }
    setJson(json);
  }
  public JsonObject toJson(JsonMode mode){
    JsonObject object=new JsonObject();
    object.putString("id",getId());
    object.putString("title",getTitle());
    // PAGE carries listing data: channel, assignee, categories, milestones, the translated type
    // name, the answer count, the creator and timestamps.
    if(mode==JsonMode.PAGE){
      Channel channel=getChannel();
      if(channel!=null){
        object.putString("channelId",channel.getId());
        object.putString("channelName",channel.getName());
      }
      Model model=getAssigneeUser();
      if(model!=null){
        object.putValue("assignee",model.toJson(JsonMode.SIMPLE));
      }
      List<Category> categories=getCategories();
      if(!categories.isEmpty()){
        object.putArray("categories",array->{
          categories.forEach(category->{
            array.addValue(category.toJson(JsonMode.PAGE));
          });
        });
      }
      object.putValue("milestones",getMilestones());
      object.putString("type",getType().getName());
      object.putInt("answerCount",getAnswerCount());
      String displayName=Users.getDisplayName(getCreator());
      // Falls back to the raw creator id when no display name is known.
      object.putString("creator",displayName==null?getCreator():displayName);
      object.putLong("createTime",getCreateTimeInMillis());
      object.putLong("updateTime",getUpdateTimeInMillis());
    }
    else if(mode==JsonMode.VIEW){
      // VIEW carries the full detail of one task, including the rendered description, answers,
      // files, peer groups for tickets and the related tasks visible to the request user.
      object.putBoolean("isCreator",isEditable());
      object.putString("description",getDescription());
      if(StringUtils.isNotBlank(assignee)){
        object.putObject("assignee",assigneeObject->{
          assigneeObject.putString("id",assignee);
          assigneeObject.putString("userid",assignee);
          User assignee;
          if((assignee=getAssigneeUser())!=null){
            assigneeObject.putString("name",assignee.getDisplayName(TextMode.HTML));
          }
        });
      }
      Channel channel=getChannel();
      if(channel!=null){
        object.putValue("channel",channel.toJson(JsonMode.SIMPLE));
        object.putBoolean("channelOwner",channel.isOwner(RequestContext.getUser()));
      }
      object.putValue("type",getType().toJson());
      TaskAuthorFormatter mTaskAuthorFormatter=new TaskAuthorFormatter();
      object.putString("author",mTaskAuthorFormatter.formatAuthor(this));
      object.putValue("answers",JsonConverter.toJsonArray(getAnswers()));
      JsonObject json=getJson();
      JsonArray filesArray=new JsonArray();
      // File ids whose upload no longer loads are skipped, and the key is omitted when none
      // remain.
      json.forEachObject("files",fileObject->{
        Upload file=ModelQueries.findById(Upload.class,fileObject.getString("id"));
        if(file!=null){
          filesArray.addValue(file.toJson(JsonMode.SIMPLE));
        }
      });
      if(!filesArray.isEmpty()){
        object.putValue("files",filesArray);
      }
      if(isTicket()){
        object.putArray("peerGroups",array->{
          Set<PeerGroup> peerGroups=getPeerGroups();
          for(PeerGroup peerGroup:peerGroups){
            array.addObject(org->{
              org.putString("id",peerGroup.getId());
              org.putString("name",peerGroup.getName());
            });
          }
        });
      }
      object.putValue("categories",JsonConverter.toJsonArrayWithMode(getCategories(),JsonMode.PAGE));
      object.putValue("milestones",getMilestones());
      object.putValue("relatedTasks",getRelatedTasks());
    }
    else if(mode==JsonMode.MCP){
      // MCP returns the rendered description converted to Markdown.
      object.putString("description",new HtmlToMarkdown().toMarkdown(getDescription()));
    }
    else if(mode==JsonMode.LIST){
      TaskAuthorFormatter mTaskAuthorFormatter=new TaskAuthorFormatter();
      object.putString("author",mTaskAuthorFormatter.formatAuthor(this));
    }
    else{
      // Any other mode gets the id, the title and the rendered description.
      object.putString("description",getDescription());
    }
    return object;
  }
  private JsonArray getMilestones(){
    // Returns the milestones mapped from this task by TASK_MILESTONE rows, ordered by name.
    return ModelQueries.toJsonArray(Milestone.class,condition->{
      condition.addInSubquery("R_ID","R_TO","R_MAPPING",condition1->{
        condition1.addEqual("R_TYPE",MappingType.TASK_MILESTONE);
        condition1.addEqual("R_FROM",getId());
      });
    },OrderBy.asc("R_NAME"));
  }
  private JsonArray getRelatedTasks(){
    JsonArray relatedTasks=new JsonArray();
    final User user=RequestContext.getUser();
    // Collects related, preceding and following tasks. Ids that no longer load, or that the
    // request user can't view, are dropped, and each entry keeps its mapping type.
    Mapping.getRelations(this,new MappingType[]{MappingType.TASK_RELATED,MappingType.TASK_PRECEDES,MappingType.TASK_FOLLOWS}).forEach((id,type)->{
      Task task;
      if((task=findById(id))!=null&&task.canView(user)){
        relatedTasks.addObject(object->{
          object.putString("id",task.getId());
          object.putString("title",task.getTitle());
          object.putString("type",type.toString());
        });
      }
    });
    return relatedTasks;
  }
  public String toString(){
    // Formats the task as id/title, for example t1/Login fails.
    return String.format("%s/%s",getId(),getTitle());
  }
}
