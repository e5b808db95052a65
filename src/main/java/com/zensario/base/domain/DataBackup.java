/*
 * Exports the current records to one JSON object and rebuilds records from such an object.
 * exportUserData writes one array per record kind, each entry holding the record's id plus the few
 * fields needed to relink it. importData reads the arrays in dependency order and creates a new
 * record for each entry. A single map from exported id to new id lets later kinds resolve their
 * references to earlier ones. A reference whose target was not mapped is dropped rather than
 * failing the import.
 */
package com.zensario.base.domain;

import com.zensario.api.domain.Label;
import com.zensario.api.domain.LabelMap;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.DocumentType;
import com.zensario.book.domain.Publishing;
import com.zensario.book.domain.PublishingType;
import com.zensario.book.page.WebPage;
import com.zensario.book.page.WebPageType;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonObject;
import com.zensario.json.JsonParser;
import com.zensario.library.Library;
import com.zensario.model.AccessControlHelper;
import com.zensario.model.ModelQueries;
import com.zensario.project.Project;
import com.zensario.project.ProjectType;
import com.zensario.task.domain.Channel;
import com.zensario.task.domain.ChannelType;
import com.zensario.util.AppUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public final class DataBackup {

    /**
     * Only the given user's id goes into the top-level "id"; every array below is filled from all
     * records of its kind, not just those tied to that user.
     */
    public final JsonObject exportUserData(User user) {
        JsonObject object = new JsonObject();

        object.putString("id", user.getId());

        JsonArray users = new JsonArray();

        for (User user2 : ModelQueries.findAll(User.class)) {
            users.addObject(object2 -> {
                object2.putString("id", user2.getId());
                object2.putLong("role", user2.getRole());
            });
        }

        object.putValue("users", users);


        JsonArray groups = new JsonArray();

        {
            // Memberships are grouped by group id in one pass over UserGroup, so each group entry
            // below gets its user ids without a query per group.
            Map<String, JsonArray> groupId2UserIdsMap = new HashMap<>();

            ModelQueries.forEach(UserGroup.class, userGroup -> {
                String groupId = userGroup.getGroupId();

                if (!groupId2UserIdsMap.containsKey(groupId)) {
                    groupId2UserIdsMap.put(groupId, new JsonArray());
                }

                groupId2UserIdsMap.get(groupId).addString(userGroup.getUserId());
            });

            for (Group group : ModelQueries.findAll(Group.class)) {
                groups.addObject(object2 -> {
                    String groupId = group.getId();
                    object2.putString("id", groupId);

                    // A group with no members gets no "users" key at all rather than an empty
                    // array, which importData allows for with hasKey.
                    if (groupId2UserIdsMap.containsKey(groupId)) {
                        object2.putValue("users", groupId2UserIdsMap.get(groupId));
                    }
                });
            }
        }

        object.putValue("groups", groups);


        JsonArray projects = new JsonArray();

        for (Project project : ModelQueries.findAll(Project.class)) {
            projects.addObject(object2 -> {
                object2.putString("id", project.getId());
                // The parent is exported as an id only; the import restores the link in a second
                // pass once every project exists.
                object2.putString("parentId", project.getStringAttribute("R_PARENT_ID"));
                object2.putEnum("type", project.getType());
            });
        }

        object.putValue("projects", projects);


        JsonArray labels = new JsonArray();

        {
            // Label assignments are collected per label id the same way as group members, and a
            // label without assignments gets no "map" key.
            Map<String, JsonArray> labelId2TargetIdsMap = new HashMap<>();

            ModelQueries.forEach(LabelMap.class, labelMap -> {
                String labelId = labelMap.getStringAttribute("R_LABEL_ID");

                if (!labelId2TargetIdsMap.containsKey(labelId)) {
                    labelId2TargetIdsMap.put(labelId, new JsonArray());
                }

                labelId2TargetIdsMap.get(labelId).addString(labelMap.getStringAttribute("R_TARGET_ID"));
            });


            for (Label label : ModelQueries.findAll(Label.class)) {
                labels.addObject(object2 -> {
                    String labelId = label.getId();
                    object2.putString("id", labelId);

                    if (labelId2TargetIdsMap.containsKey(labelId)) {
                        object2.putValue("map", labelId2TargetIdsMap.get(labelId));
                    }
                });
            }
        }

        object.putValue("labels", labels);


        JsonArray books = new JsonArray();

        for (Book book : ModelQueries.findAll(Book.class)) {
            books.addObject(object2 -> {
                object2.putString("id", book.getId());
                object2.putEnum("type", book.getType());
                object2.putString("projectId", book.getStringAttribute("R_PROJECT_ID"));
            });
        }

        object.putValue("books", books);


        JsonArray publishings = new JsonArray();

        for (Publishing publishing : ModelQueries.findAll(Publishing.class)) {
            publishings.addObject(object2 -> {
                object2.putString("id", publishing.getId());
                object2.putEnum("type", publishing.getType());
                object2.putString("bookId", publishing.getBookId());
            });
        }

        object.putValue("publishings", publishings);


        JsonArray watches = new JsonArray();

        // Only watches of type BOOK are exported.
        for (Watch watch : ModelQueries.findAll(Watch.class, condition -> {
            condition.addEqual("R_TYPE", WatchType.BOOK);
        })) {
            User creator;

            // A watch is skipped when its creator cannot be resolved to a user, so the exported
            // userId always names an existing user.
            if ((creator = Users.findUser(watch.getCreator())) != null) {
                watches.addObject(object2 -> {
                    object2.putString("id", watch.getId());
                    object2.putString("userId", creator.getId());
                    object2.putString("subject", watch.getSubject());
                });
            }
        }

        object.putValue("watches", watches);


        JsonArray libraries = new JsonArray();

        for (Library library : ModelQueries.findAll(Library.class)) {
            libraries.addObject(object2 -> {
                object2.putString("id", library.getId());
            });
        }

        object.putValue("libraries", libraries);


        JsonArray pages = new JsonArray();

        for (WebPage page : ModelQueries.findAll(WebPage.class)) {
            pages.addObject(object2 -> {
                object2.putString("id", page.getId());
                object2.putEnum("type", page.getType());
            });
        }

        object.putValue("pages", pages);


        JsonArray channels = new JsonArray();

        for (Channel channel : ModelQueries.findAll(Channel.class)) {
            channels.addObject(object2 -> {
                object2.putString("id", channel.getId());
                object2.putEnum("type", channel.getType());
            });
        }

        object.putValue("channels", channels);


        JsonArray controls = new JsonArray();

        for (AccessControl control : ModelQueries.findAll(AccessControl.class)) {
            controls.addObject(object2 -> {
                // Access controls carry no id of their own; the import replays them from the
                // subject and accessor ids.
                object2.putEnum("type", control.getType());
                object2.putString("subject", control.getSubject());
                object2.putString("accessor", control.getAccessor());
            });
        }

        object.putValue("accessControls", controls);

        return object;
    }

    /**
     * Kinds are imported in dependency order: users before groups, projects before books, books
     * before publishings, and labels and access controls last, since their references can only
     * resolve to records already in the id map.
     */
    public final void importData() {
        // maps ids from the exported data to the ids of the newly created records
        Map<String, String> oldNew = new HashMap<>();

        File file = new File("C:\\3rabbitz-release-test\\temp\\dlenc\\data2.json");
        // The input is read from a fixed local JSON file rather than from an argument.
        JsonObject object = new JsonParser(file).parseObject();


        // Each array must be present: a missing key fails with NullPointerException, which stops
        // the import with the kinds above it already saved.
        Objects.requireNonNull(object.getArray("users")).forEachObject(object2 -> {
            String oldUid = object2.getString("id");

            User user = new User();
            user.setType(UserType.ACTIVE);
            // The exported id becomes both login id and name, because the export holds no other
            // user fields.
            user.setUserid(oldUid);
            user.setName(oldUid);
            user.setRole(object2.getLong("role"));
            user.save();
            oldNew.put(oldUid, user.getId());
        });


        Objects.requireNonNull(object.getArray("groups")).forEachObject(object2 -> {
            String oldGid = object2.getString("id");

            Group group = new Group();
            group.setGroupid(oldGid);
            group.setName(oldGid);
            group.save();
            oldNew.put(oldGid, group.getId());

            if (object2.hasKey("users")) {
                // Member ids that do not map to a user created above are skipped, so no membership
                // points at a missing user.
                object2.forEachString("users", oldUid -> {
                    if (oldNew.containsKey(oldUid)) {
                        UserGroup userGroup = new UserGroup();
                        userGroup.setGroupId(group.getId());
                        userGroup.setUserId(oldNew.get(oldUid));
                        userGroup.save();
                    }
                });
            }
        });


        {
            // New projects are kept by exported id so the second pass can update the same objects
            // without reloading them.
            Map<String, Project> oldNewProject = new HashMap<>();
            JsonArray projectArray = Objects.requireNonNull(object.getArray("projects"));

            projectArray.forEachObject(object2 -> {
                String oldId = object2.getString("id");
                Project project = new Project();
                project.setName(oldId);

                String string;

                if ((string = object2.getString("type")) != null) {
                    // valueOf throws IllegalArgumentException for a type name that the enum does
                    // not have; a missing type leaves the project's default.
                    project.setType(ProjectType.valueOf(string));
                }

                project.save();
                oldNew.put(oldId, project.getId());

                oldNewProject.put(oldId, project);
            });


            // parents are linked in a second pass, once every project exists
            projectArray.forEachObject(object2 -> {
                String parentId;

                // For example, if project A names B as parent and B maps to new id 7, A is saved
                // again with parent 7; a parent that never appeared in the export is ignored.
                if ((parentId = object2.getString("parentId")) != null && oldNew.containsKey(parentId)) {
                    String oldId = object2.getString("id");
                    Project project = oldNewProject.get(oldId);
                    project.setParentId(oldNew.get(parentId));
                    project.save();
                }
            });
        }


        Objects.requireNonNull(object.getArray("books")).forEachObject(object2 -> {
            String oldId = object2.getString("id");
            Book book = new Book();
            book.setTitle(oldId);

            String string;

            if ((string = object2.getString("type")) != null) {
                book.setType(DocumentType.valueOf(string));
            }

            // The project link is set only if the exported project was created above, so a book
            // may be saved with no project.
            if ((string = object2.getString("projectId")) != null && oldNew.containsKey(string)) {
                book.setAttribute("R_PROJECT_ID", oldNew.get(string));
            }

            book.save();
            oldNew.put(oldId, book.getId());
        });


        Objects.requireNonNull(object.getArray("libraries")).forEachObject(object2 -> {
            String oldId = object2.getString("id");

            Library library = new Library();
            library.setName(oldId);
            library.save();
            oldNew.put(oldId, library.getId());
        });


        Objects.requireNonNull(object.getArray("pages")).forEachObject(object2 -> {
            String oldId = object2.getString("id");

            WebPage page = new WebPage();
            page.setName(oldId);
            // Unlike books and projects, the type here is not null-checked, so an entry without
            // "type" makes valueOf throw and aborts the import.
            page.setType(WebPageType.valueOf(object2.getString("type")));
            page.save();
            oldNew.put(oldId, page.getId());
        });


        Objects.requireNonNull(object.getArray("channels")).forEachObject(object2 -> {
            String oldId = object2.getString("id");

            Channel channel = new Channel();
            channel.setName(oldId);
            channel.setType(ChannelType.valueOf(object2.getString("type")));
            channel.save();
            oldNew.put(oldId, channel.getId());
        });


        Objects.requireNonNull(object.getArray("publishings")).forEachObject(object2 -> {
            String bookId;

            // A publishing whose book was not imported is skipped entirely and gets no id mapping.
            if ((bookId = object2.getString("bookId")) != null && oldNew.containsKey(bookId)) {
                String oldId = object2.getString("id");

                Publishing publishing = new Publishing();
                publishing.setBookId(oldNew.get(bookId));
                publishing.setName(oldId);

                String string;

                if ((string = object2.getString("type")) != null) {
                    publishing.setType(PublishingType.valueOf(string));
                }

                // Every type except TIME_TAG gets a new random link, so imported publishings do
                // not reuse any exported link.
                if (publishing.getType() != PublishingType.TIME_TAG) {
                    publishing.setLink(AppUtils.generateRandomHex());
                }

                publishing.save();
                oldNew.put(oldId, publishing.getId());
            }
        });


        // Labels come after every other record kind because their targets may be any imported
        // record, and targets not yet in the map would be dropped.
        Objects.requireNonNull(object.getArray("labels")).forEachObject(object2 -> {
            String oldId = object2.getString("id");

            Label label = new Label();
            label.setName(oldId);
            label.save();
            oldNew.put(oldId, label.getId());

            if (object2.hasKey("map")) {
                object2.forEachString("map", oldTargetId -> {
                    if (oldNew.containsKey(oldTargetId)) {
                        LabelMap labelMap = new LabelMap();
                        labelMap.setAttribute("R_LABEL_ID", label.getId());
                        labelMap.setAttribute("R_TARGET_ID", oldNew.get(oldTargetId));
                        labelMap.save();
                    }
                });
            }
        });


        Objects.requireNonNull(object.getArray("accessControls")).forEachObject(object2 -> {
            String subject = object2.getString("subject");
            String accessor = object2.getString("accessor");

            // A grant is replayed only if both subject and accessor were imported; for example, an
            // accessor id that was never mapped means no grant.
            if (oldNew.containsKey(subject) && oldNew.containsKey(accessor)) {
                AccessControlHelper.grant(AccessControlType.valueOf(object2.getString("type")), oldNew.get(subject), oldNew.get(accessor));
            }
        });
    }
}
