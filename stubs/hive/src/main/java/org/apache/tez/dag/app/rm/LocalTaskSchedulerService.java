/*
 * Stand-in for tez-dag 0.9.1's LocalTaskSchedulerService, the task scheduler of Tez local mode (same binary name,
 * put ahead of tez-dag on the Hive host's class path; TaskSchedulerManager creates it with `new`). Tez's one hands
 * out tez.am.inline.task.execution.max-tasks task slots (one here) from a thread that, once the slots are taken,
 * waits for the notify that each release sends and then handles one request; a release whose notify came while
 * the thread was busy stayed queued. A query cancelled while its DAG still had tasks waiting for a slot (the abort
 * of an export, whose read runs in three tasks) so left every later query of the session waiting for a slot. Here
 * each request is handled at once under one lock: a release frees its slot or drops the waiting request, and free
 * slots go to the waiting requests in priority order. The answers go to Tez on a thread of their own, in order.
 * Written from the calls made on it (see javap): containers, one per task, on 127.0.0.1:0, and this process's
 * memory and cores as the resources, as in Tez's.
 */
package org.apache.tez.dag.app.rm;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.yarn.api.records.ApplicationAttemptId;
import org.apache.hadoop.yarn.api.records.ApplicationId;
import org.apache.hadoop.yarn.api.records.Container;
import org.apache.hadoop.yarn.api.records.ContainerId;
import org.apache.hadoop.yarn.api.records.NodeId;
import org.apache.hadoop.yarn.api.records.Priority;
import org.apache.hadoop.yarn.api.records.Resource;
import org.apache.tez.common.TezUtils;
import org.apache.tez.dag.api.TezUncheckedException;
import org.apache.tez.serviceplugins.api.TaskAttemptEndReason;
import org.apache.tez.serviceplugins.api.TaskScheduler;
import org.apache.tez.serviceplugins.api.TaskSchedulerContext;

public class LocalTaskSchedulerService extends TaskScheduler {
  private final int maxTasks;
  private final ApplicationAttemptId containerAttempt;
  private int nextContainer = 1;
  /** Requests waiting for a slot, in arrival order, and the tasks holding one. */
  private final List<Request> waiting = new ArrayList<>();
  private final Map<Object, Container> allocated = new HashMap<>();
  private final ExecutorService answers = Executors.newSingleThreadExecutor(r -> {
    Thread t = new Thread(r, "LocalTaskScheduler");
    t.setDaemon(true);
    return t;
  });

  private record Request(Object task, Resource capability, Priority priority, Object clientCookie) {
  }

  public LocalTaskSchedulerService(TaskSchedulerContext context) {
    super(context);
    Configuration conf;
    try {
      conf = TezUtils.createConfFromUserPayload(context.getInitialUserPayload());
    } catch (IOException e) {
      throw new TezUncheckedException("Failed to deserialize payload for " + getClass().getSimpleName(), e);
    }
    maxTasks = conf.getInt("tez.am.inline.task.execution.max-tasks", 1);
    ApplicationAttemptId attempt = context.getApplicationAttemptId();
    containerAttempt = ApplicationAttemptId.newInstance(ApplicationId.newInstance(context.getCustomClusterIdentifier(),
        attempt.getApplicationId().getId()), attempt.getAttemptId());
  }

  private static Resource resource(long bytes) {
    return Resource.newInstance(Math.toIntExact(bytes / (1024 * 1024)), Runtime.getRuntime().availableProcessors());
  }

  @Override
  public Resource getAvailableResources() {
    return resource(Runtime.getRuntime().freeMemory());
  }

  @Override
  public Resource getTotalResources() {
    return resource(Runtime.getRuntime().maxMemory());
  }

  @Override
  public int getClusterNodeCount() {
    return 1;
  }

  @Override
  public void blacklistNode(NodeId nodeId) {
  }

  @Override
  public void unblacklistNode(NodeId nodeId) {
  }

  @Override
  public void allocateTask(Object task, Resource capability, String[] hosts, String[] racks, Priority priority,
                           Object containerSignature, Object clientCookie) {
    request(new Request(task, capability, priority, clientCookie));
  }

  @Override
  public void allocateTask(Object task, Resource capability, ContainerId containerId, Priority priority,
                           Object containerSignature, Object clientCookie) {
    request(new Request(task, capability, priority, clientCookie));
  }

  private synchronized void request(Request request) {
    waiting.add(request);
    fillSlots();
  }

  @Override
  public synchronized boolean deallocateTask(Object task, boolean taskSucceeded, TaskAttemptEndReason endReason,
                                             String diagnostics) {
    Container container = allocated.remove(task);
    if (container != null) {
      answers.execute(() -> getContext().containerBeingReleased(container.getId()));
    }
    boolean known = container != null || waiting.removeIf(r -> r.task.equals(task));
    fillSlots();
    return known;
  }

  /** Free slots to the waiting requests, the lowest priority number first. */
  private void fillSlots() {
    while (allocated.size() < maxTasks && !waiting.isEmpty()) {
      Request next = waiting.stream().min(Comparator.comparingInt(r -> r.priority.getPriority())).get();
      waiting.remove(next);
      Container container = Container.newInstance(ContainerId.newInstance(containerAttempt, nextContainer++),
          NodeId.newInstance("127.0.0.1", 0), "127.0.0.1:0", next.capability, next.priority, null);
      allocated.put(next.task, container);
      answers.execute(() -> getContext().taskAllocated(next.task, next.clientCookie, container));
    }
  }

  @Override
  public Object deallocateContainer(ContainerId containerId) {
    return null;
  }

  @Override
  public void shutdown() {
    answers.shutdownNow();
  }

  @Override
  public void setShouldUnregister() {
  }

  @Override
  public boolean hasUnregistered() {
    return true;
  }

  @Override
  public void dagComplete() {
  }
}
