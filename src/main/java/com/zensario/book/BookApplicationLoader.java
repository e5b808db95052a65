/*
 * Registers the book module with the application framework, which then asks it for supported
 * classes, schedulers, event handlers, schema-load setup and a priority. Construction adds a
 * robots.txt handler, beforeStart fills the event registry, and onSchemaLoaded sets up default
 * themes. Cluster state decides which schedulers this node runs. A reload also shuts down the
 * shared WorkManager.
 */
package com.zensario.book;

import com.zensario.ai.AiConstants;
import com.zensario.analytics.AnalyticsUtils;
import com.zensario.analytics.domain.VisitClearScheduler;
import com.zensario.base.ApplicationModule;
import com.zensario.base.controller.KnownStaticRequestController;
import com.zensario.base.tool.event.EventRegistry;
import com.zensario.base.tool.event.EventType;
import com.zensario.base.tool.scheduler.FixtimeSchedulerInstance;
import com.zensario.base.tool.scheduler.IntervalSchedulerInstance;
import com.zensario.base.tool.scheduler.Scheduler;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.event.ChapterDeleteEvent;
import com.zensario.book.domain.event.NoticeCreateHandler;
import com.zensario.book.domain.event.NoticeDeleteHandler;
import com.zensario.book.domain.event.NotificationSendHandler;
import com.zensario.book.domain.event.ReplyToChangeRequestHandler;
import com.zensario.book.domain.event.TodoCreateHandler;
import com.zensario.book.domain.event.ChapterCreateEvent;
import com.zensario.book.domain.event.ChapterUpdateEvent;
import com.zensario.book.domain.event.FeedbackCreateEvent;
import com.zensario.book.domain.event.NoticeUpdateHandler;
import com.zensario.book.export.DocumentFileBuilderScheduler;
import com.zensario.book.page.RobotsTxtHandler;
import com.zensario.branch.domain.PullRequestCloseNotifier;
import com.zensario.branch.domain.PullRequestCreateNotifier;
import com.zensario.branch.domain.PullRequestMergeNotifier;
import com.zensario.library.LibraryUtil;
import com.zensario.link.LinkUpdateScheduler;
import com.zensario.link.LinkPlaceholder;
import com.zensario.model.SchemaHelper;
import com.zensario.model.ModelQueries;
import com.zensario.task.domain.event.TaskAssigneeChangeEvent;
import com.zensario.task.domain.event.TaskCreateEvent;
import com.zensario.task.domain.event.TaskDeleteEvent;
import com.zensario.task.domain.event.TaskUpdateEvent;
import com.zensario.task.domain.event.AnswerCreateEvent;
import com.zensario.task.domain.event.AnswerUpdateEvent;
import com.zensario.task.domain.event.AnswerDeleteEvent;
import com.zensario.comment.domain.CommentCreateHandler;
import com.zensario.comment.domain.CommentUpdateEvent;
import com.zensario.comment.domain.CommentDeleteHandler;
import com.zensario.branch.BranchUtils;
import com.zensario.api.ApiPackageMarker;
import com.zensario.blog.BlogConstants;
import com.zensario.chart.ChartHolder;
import com.zensario.editor.EditorPlaceholder;
import com.zensario.markdown.MarkdownUtils;
import com.zensario.mcp.McpModule;
import com.zensario.migration.MigrationSupport;
import com.zensario.resource.ResourceRoot;
import com.zensario.revision.RevisionHelper;
import com.zensario.system.ClusterBroadcaster;
import com.zensario.system.domain.FileStoreUsageListener;
import com.zensario.task.TaskUtils;
import com.zensario.translate.TranslateHelper;
import com.zensario.video.VideoUtils;
import com.zensario.visual.VisualUtils;
import com.zensario.webpage.WebPageUtils;
import com.zensario.work.WorkManager;
import com.zensario.wp.WpModule;

import java.util.ArrayList;
import java.util.List;

public class BookApplicationLoader extends ApplicationModule {
  public BookApplicationLoader() {
    super("book", 4);
    // The robots.txt handler is registered each time an instance is constructed, not in
    // beforeStart with the event handlers.
    KnownStaticRequestController.addHandler(new RobotsTxtHandler());
  }

  @Override
  public final Class<?>[] getSupportedClasses() {
    // This class comes first, followed by classes from other packages; a new array is built on
    // every call.
    return new Class<?>[] {
        getClass(),
        AiConstants.class,
        EditorPlaceholder.class,
        BlogConstants.class,
        VisualUtils.class,
        AnalyticsUtils.class,
        VideoUtils.class,
        WebPageUtils.class,
        ApiPackageMarker.class,
        LibraryUtil.class,
        ResourceRoot.class,
        RevisionHelper.class,
        TaskUtils.class,
        TranslateHelper.class,
        MigrationSupport.class,
        ChartHolder.class,
        MarkdownUtils.class,
        McpModule.class,
        LinkPlaceholder.class,
        BranchUtils.class,
        WpModule.class
    };
  }

  @Override
  public final List<Scheduler> getSchedulers() {
    // Each call builds a new list and new scheduler instances, so callers do not share scheduler
    // objects between calls.
    List<Scheduler> list = new ArrayList<>();

    // With clustering off every node gets this scheduler; in a cluster only the main node does, so
    // the link update is not repeated on each node.
    if (!ClusterBroadcaster.INSTANCE.enabled || ClusterBroadcaster.INSTANCE.mainNode) {
      IntervalSchedulerInstance linkUpdateScheduler = new IntervalSchedulerInstance();
      linkUpdateScheduler.setTask(new LinkUpdateScheduler());
      linkUpdateScheduler.setInterval(1800L);
      list.add(linkUpdateScheduler);
    }

    // The same cluster test as above, kept separately, so the export scheduler has its own gate; a
    // main node gets both schedulers.
    if (!ClusterBroadcaster.INSTANCE.enabled || ClusterBroadcaster.INSTANCE.mainNode) {
      FixtimeSchedulerInstance exportScheduler = new FixtimeSchedulerInstance();
      exportScheduler.setTask(new DocumentFileBuilderScheduler());
      exportScheduler.setTime(5, 0);
      list.add(exportScheduler);
    }

    // Visit clearing has no cluster test, so every node schedules it, at the fixed time given as
    // 4, 30.
    FixtimeSchedulerInstance clearVisits = new FixtimeSchedulerInstance();
    clearVisits.setTask(new VisitClearScheduler());
    clearVisits.setTime(4, 30);
    list.add(clearVisits);
    return list;
  }

  @Override
  public final void beforeStart() {
    // Registering here, before the module starts, means each handler is already in the registry
    // when the module runs; registration follows the order listed.
    EventRegistry.register(new ChapterCreateEvent());
    EventRegistry.register(new ChapterDeleteEvent());
    EventRegistry.register(new ChapterUpdateEvent());
    EventRegistry.register(new CommentCreateHandler());
    EventRegistry.register(new CommentUpdateEvent());
    EventRegistry.register(new CommentDeleteHandler());
    EventRegistry.register(new FeedbackCreateEvent());
    EventRegistry.register(new PullRequestCreateNotifier());
    EventRegistry.register(new PullRequestMergeNotifier());
    EventRegistry.register(new PullRequestCloseNotifier());
    EventRegistry.register(new ReplyToChangeRequestHandler());
    EventRegistry.register(new NoticeCreateHandler());
    EventRegistry.register(new NoticeUpdateHandler());
    EventRegistry.register(new NoticeDeleteHandler());
    EventRegistry.register(new NotificationSendHandler());
    EventRegistry.register(new TaskCreateEvent());
    EventRegistry.register(new TaskUpdateEvent());
    EventRegistry.register(new TaskAssigneeChangeEvent());
    EventRegistry.register(new TaskDeleteEvent());
    EventRegistry.register(new AnswerCreateEvent());
    EventRegistry.register(new AnswerUpdateEvent());
    EventRegistry.register(new AnswerDeleteEvent());
    // Unlike the handlers above, these two are given their event type explicitly through the
    // constructor.
    EventRegistry.register(new TodoCreateHandler(EventType.TODO_CREATE));
    EventRegistry.register(new FileStoreUsageListener(EventType.FILESTORE_USAGE_THRESHOLD_EXCEEDED));
  }

  @Override
  public final void onSchemaLoaded() {
    // Runs only once the schema is loaded, and a new DefaultThemeSetup is built on each call.
    new DefaultThemeSetup().setUpDefaults();
  }

  @Override
  public final int getPriority() {
    // Priority equals the number of Book rows when the table exists, so 12 books give 12. Without
    // the table, counting would query a missing table, so the base value is returned.
    if (SchemaHelper.tableExists(Book.class)) {
      return ModelQueries.count(Book.class);
    }
    return super.getPriority();
  }

  @Override
  public final void onReload() {
    // The base reload runs first, then the shared WorkManager instance is shut down.
    super.onReload();
    WorkManager.instance.shutdown();
  }
}
