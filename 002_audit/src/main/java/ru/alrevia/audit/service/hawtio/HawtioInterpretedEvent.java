/*
 * Copies the category, message, user, src and result properties into fields at construction. If a
 * property is missing, or result is not a Boolean, the constructor throws. InterpreterService
 * swallows that exception and moves on to the next interpreter.
 */
package ru.alrevia.audit.service.hawtio;

import org.osgi.service.event.Event;

import ru.alrevia.audit.service.InterpretedEvent;

public class HawtioInterpretedEvent extends InterpretedEvent {

    String action;
    String message;
    String user;
    String src;
    boolean isSuccessful;

    public HawtioInterpretedEvent(Event origin) {
        super(origin);
        this.action = origin.getProperty("category").toString();
        this.message = origin.getProperty("message").toString();
        this.user = origin.getProperty("user").toString();
        this.src = origin.getProperty("src").toString();
        this.isSuccessful = (Boolean) origin.getProperty("result");
    }

    public String getAction() {
        return action;
    }

    public String getMessage() {
        return message;
    }

    public String getUser() {
        return user;
    }

    public String getSrc() {
        return src;
    }

    public boolean isSuccessful() {
        return isSuccessful;
    }
}
