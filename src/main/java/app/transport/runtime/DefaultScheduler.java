/*
 * Hands an event to its transport backend away from the caller's thread. On the executor it finds
 * the backend named by the context, lets that backend decorate the event, then persists the event
 * and schedules work inside the guard's critical section. The callback receives null after
 * scheduling, or an exception describing the failure.
 */
package app.transport.runtime;

import transport.callback.ScheduleCallback;

import transport.EventInternal;
import transport.Transport;
import transport.TransportContext;

import transport.backends.BackendRegistry;
import transport.backends.TransportBackend;

import transport.scheduling.WorkScheduler;

import transport.persistence.EventStore;

import transport.synchronization.SynchronizationGuard;

import java.util.concurrent.Executor;
import java.util.logging.Logger;

public class DefaultScheduler implements Scheduler {

  /**
   * Logs under Transport's class name, not this class's name.
   */
  private static final Logger logger = Logger.getLogger(Transport.class.getName());

  private final Executor executor;
  private final BackendRegistry transportBackends;
  private final WorkScheduler eventStore;
  private final EventStore writer;
  private final SynchronizationGuard scheduler;

  public DefaultScheduler(
      Executor executor,
      BackendRegistry transportBackends,
      WorkScheduler eventStore,
      EventStore writer,
      SynchronizationGuard scheduler) {
    this.executor = executor;
    this.transportBackends = transportBackends;
    this.eventStore = eventStore;
    this.writer = writer;
    this.scheduler = scheduler;
  }

  @Override
  public void send(TransportContext sourceContext, EventInternal signalEntity, ScheduleCallback onComplete) {
    executor.execute(
        () -> {

          try {
            TransportBackend backend = transportBackends.get(sourceContext.getBackendName());
            // An unknown backend name is reported through the callback, and nothing is stored.
            if (backend == null) {
              String error = String.format("Transport backend '%s' is not registered", sourceContext.getBackendName());
              logger.warning(error);
              onComplete.onSchedule(new IllegalArgumentException(error));
              return;
            }

            EventInternal sourceEvent = backend.decorate(signalEntity);
            // Persisting and scheduling run together inside one critical section of the guard; the
            // returned null is not used.
            scheduler.runCriticalSection(
                () -> {
                  this.writer.persist(sourceContext, sourceEvent);
                  this.eventStore.schedule(sourceContext, 1);
                  return null;
                });

            onComplete.onSchedule(null);
          } catch (Exception e) {
            logger.warning("Error scheduling event " + e.getMessage());
            onComplete.onSchedule(e);
          }
        });
  }
}
