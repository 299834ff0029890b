/*
 * Runs doWork under a thread name built once in the constructor with StringUtil.format.
 */
package app.util;

/**
 * 実行中のスレッド名を変更するRunnableの抽象クラス<br>
 * 抽象メソッドにリネーム後に実行する処理を持つ
 */
public abstract class NamedRunnable implements Runnable{
    protected final String threadName;

    public NamedRunnable(String name, Object... args){
        this.threadName = StringUtil.format(name, args);
    }

    protected abstract void doWork();

    @Override
    public final void run() {
        String oldName = Thread.currentThread().getName();
        Thread.currentThread().setName(threadName);
        try {
            doWork();
        } finally {
            // Because this is in a finally block, the old name comes back even when doWork throws.
            Thread.currentThread().setName(oldName);
        }
    }
}
