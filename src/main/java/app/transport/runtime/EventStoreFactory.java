/*
 * Injection factory that takes a Clock from its provider on each get and builds the
 * SchedulerConfig from it through SchedulingConfigModule.config.
 */
package app.transport.runtime;

import inject.internal.Factory;
import inject.internal.Preconditions;

import inject.Provider;

import transport.scheduling.SchedulerConfig;

import transport.time.Clock;

public final class EventStoreFactory implements Factory {
  private final Provider provider;

  public EventStoreFactory(Provider provider) {
    this.provider = provider;
  }

  public static SchedulerConfig provideMetadata(Clock clock) {
    // The module's result goes through Preconditions.checkNotNullFromProvides before the cast.
    return (SchedulerConfig) Preconditions.checkNotNullFromProvides(SchedulingConfigModule.config(clock));
  }

  public static EventStoreFactory create(Provider provider) {
    return new EventStoreFactory(provider);
  }

  @Override
  public SchedulerConfig get() {
    return provideMetadata((Clock) provider.get());
  }
}
