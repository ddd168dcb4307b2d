package auth.sdk;

/*
 * A piece of work for a worker thread: the listener's taskEvent is
 * called with the task, which carries its param.
 */
public class Task {
    public Object listener;
    public Object param;

    public Task(Object listener, Object param, boolean flag)
    {
	this.listener = listener;
	this.param = param;
    }
}
