package auth.sdk;

public interface TaskListener {
    // a Task from a worker thread
    void taskEvent(Object task);

    // the arguments of an alarm that went off
    void taskEvent(Object[] args);
}
