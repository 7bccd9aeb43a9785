package observer;

import java.util.ArrayList;

/**
 * A piece of work that observers wait on. Its state is one of STATE_IDLE, STATE_RUNNING,
 * STATE_PAUSED and STATE_FINISHED (done or cancelled); a subclass does the work in setRunning and
 * reports the end through succeed, fail or finish.
 */
public abstract class Task extends Observable2 implements Cloneable {
    public static final int STATE_IDLE = 0;
    public static final int STATE_RUNNING = 1;
    public static final int STATE_PAUSED = 2;
    public static final int STATE_FINISHED = 3;

    protected volatile int state = STATE_IDLE;

    public int getState() {
        return state;
    }

    public void setRunning() {
        state = STATE_RUNNING;
    }

    public void setPaused() {
        state = STATE_PAUSED;
    }

    public void resume() {
        state = STATE_RUNNING;
    }

    /** Cancels the task. */
    public void setFinished() {
        state = STATE_FINISHED;
    }

    protected void markFinished() {
        state = STATE_FINISHED;
    }

    /** Ends this run, so that a chain or a manager no longer counts the task as running. */
    protected void removeTask() {
        markFinished();
    }

    /** Reports the result to the observers. */
    public void finish(boolean result, Object data) {
        notifyResult(result, data);
    }

    protected void notifyResult(boolean result, Object data) {
        setChanged();
        notifyObservers(result, data);
    }

    protected void succeed() {
        markFinished();
        finish(true, null);
    }

    protected void fail() {
        markFinished();
        finish(false, null);
    }

    protected void fail(Object reason) {
        markFinished();
        finish(false, reason);
    }

    /** The copy starts with its own empty observer lists, apart from the original's. */
    @Override
    public Object clone() throws CloneNotSupportedException {
        Task copy = (Task) super.clone();
        copy.mObservers = new ArrayList<Observer2>();
        copy.mLastObservers = new ArrayList<Observer2>();
        return copy;
    }
}
