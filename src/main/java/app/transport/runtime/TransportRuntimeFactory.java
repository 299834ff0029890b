/*
 * Injection factory that builds a WorkScheduler from a Context, EventStore, SchedulerConfig and
 * Clock. On every get it fetches each of them from its provider and passes them to
 * SchedulingModule.workScheduler.
 */
package app.transport.runtime;

import inject.internal.Factory;
import inject.internal.Preconditions;

import transport.persistence.EventStore;

import transport.scheduling.SchedulerConfig;
import transport.scheduling.WorkScheduler;

import transport.time.Clock;

import inject.Provider;

import android.content.Context;

public final class TransportRuntimeFactory implements Factory {
  private final Provider contextProvider;
  /**
   * schedulerProvider supplies the EventStore and storeProvider supplies the SchedulerConfig,
   * matching the argument order in get.
   */
  private final Provider schedulerProvider;
  private final Provider storeProvider;
  private final Provider clockProvider;

  public TransportRuntimeFactory(
      Provider contextProvider,
      Provider schedulerProvider,
      Provider storeProvider,
      Provider clockProvider) {
    this.contextProvider = contextProvider;
    this.schedulerProvider = schedulerProvider;
    this.storeProvider = storeProvider;
    this.clockProvider = clockProvider;
  }

  public static TransportRuntimeFactory create(
      Provider contextProvider,
      Provider schedulerProvider,
      Provider storeProvider,
      Provider clockProvider) {
    return new TransportRuntimeFactory(contextProvider, schedulerProvider, storeProvider, clockProvider);
  }

  public static WorkScheduler provideEventStore(
      Context context, EventStore writer, SchedulerConfig metadataStore, Clock clock) {
    return (WorkScheduler) Preconditions.checkNotNullFromProvides(
        SchedulingModule.workScheduler(context, writer, metadataStore, clock));
  }

  @Override
  public WorkScheduler get() {
    // A provider of the wrong type shows up here as a ClassCastException.
    return provideEventStore((Context) contextProvider.get(), (EventStore) schedulerProvider.get(),
        (SchedulerConfig) storeProvider.get(), (Clock) clockProvider.get());
  }
}
