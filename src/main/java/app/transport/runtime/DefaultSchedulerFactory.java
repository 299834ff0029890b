/*
 * Injection factory that builds a new DefaultScheduler on every get, fetching each dependency from
 * its provider at that moment. create wraps the five providers, and newInstance takes values that
 * are already resolved.
 */
package app.transport.runtime;

import inject.internal.Factory;

import transport.backends.BackendRegistry;

import transport.persistence.EventStore;

import transport.scheduling.WorkScheduler;

import transport.synchronization.SynchronizationGuard;

import inject.Provider;

import java.util.concurrent.Executor;

public final class DefaultSchedulerFactory implements Factory {
  /**
   * The providers are untyped, and get casts each result, so a provider of the wrong type fails
   * with ClassCastException when get is called rather than at construction.
   */
  private final Provider executorProvider;
  private final Provider backendsProvider;
  /**
   * storeProvider supplies the WorkScheduler, writerProvider the EventStore and schedulerProvider
   * the SynchronizationGuard; this order must match the DefaultScheduler constructor.
   */
  private final Provider storeProvider;
  private final Provider writerProvider;
  private final Provider schedulerProvider;

  public DefaultSchedulerFactory(
      Provider executorProvider,
      Provider backendsProvider,
      Provider storeProvider,
      Provider writerProvider,
      Provider schedulerProvider) {
    this.executorProvider = executorProvider;
    this.backendsProvider = backendsProvider;
    this.storeProvider = storeProvider;
    this.writerProvider = writerProvider;
    this.schedulerProvider = schedulerProvider;
  }

  public static DefaultSchedulerFactory create(
      Provider executorProvider,
      Provider backendsProvider,
      Provider storeProvider,
      Provider writerProvider,
      Provider schedulerProvider) {
    return new DefaultSchedulerFactory(executorProvider, backendsProvider, storeProvider,
        writerProvider, schedulerProvider);
  }

  public static DefaultScheduler newInstance(
      Executor executor, BackendRegistry transportBackends, WorkScheduler eventStore, EventStore writer,
      SynchronizationGuard scheduler) {
    return new DefaultScheduler(executor, transportBackends, eventStore, writer, scheduler);
  }

  @Override
  public DefaultScheduler get() {
    // Every call asks each provider again, so whether instances are shared depends on the
    // providers.
    return newInstance(
        (Executor) executorProvider.get(),
        (BackendRegistry) backendsProvider.get(),
        (WorkScheduler) storeProvider.get(),
        (EventStore) writerProvider.get(),
        (SynchronizationGuard) schedulerProvider.get());
  }
}
