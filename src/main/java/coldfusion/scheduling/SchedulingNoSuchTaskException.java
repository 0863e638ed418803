/*
 * Application error for a missing scheduled task, with the task's name in its message.
 */
package coldfusion.scheduling;

import coldfusion.runtime.ApplicationException;

public class SchedulingNoSuchTaskException extends ApplicationException {

    public SchedulingNoSuchTaskException(String task) {
        super("There is no scheduled task named " + task + ".");
    }
}
