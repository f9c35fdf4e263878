/*
 * Holds one audit record as immutable fields: target, category, suser, duser, message, outcome,
 * severity and src. Records are made through the nested builder. Its fields start from defaults:
 * target and severity come from AuditHelper constants, and outcome is SUCCESS. Each setter returns
 * the same builder, so calls can be chained. build copies the builder's current values into a new
 * AuditEvent. One builder can therefore produce several events, each with the values present at
 * its own build call.
 */
package ru.alrevia.audit.data;

import ru.alrevia.audit.utils.AuditHelper;

public class AuditEvent {
    private final String target;
    private final String category;
    private final String suser;
    private final String duser;
    private final String message;
    private final Outcome outcome;
    private final Severity severity;
    private final String src;

    public AuditEvent(String target, String category, String suser, String duser, String message, Outcome outcome, Severity severity, String src) {
        this.target = target;
        this.category = category;
        this.suser = suser;
        this.duser = duser;
        this.message = message;
        this.outcome = outcome;
        this.severity = severity;
        this.src = src;
    }

    public String getTarget() {
        return target;
    }

    public String getCategory() {
        return category;
    }

    public String getSuser() {
        return suser;
    }

    public String getDuser() {
        return duser;
    }

    public String getMessage() {
        return message;
    }

    public Outcome getOutcome() {
        return outcome;
    }

    public Severity getSeverity() {
        return severity;
    }

    public String getSrc() {
        return src;
    }

    /**
     * Category, suser, duser, message and src stay null unless set. Setting target, outcome or
     * severity to null replaces the default with null.
     */
    public static class AuditLoggingEventBuilder {
        private String target = AuditHelper.DEFAULT_TARGET;
        private String category;
        private String suser;
        private String duser;
        private String message;
        private String src;
        private Outcome outcome = Outcome.SUCCESS;
        private Severity severity = AuditHelper.DEFAULT_SEVERITY;

        /**
         * Returns a fresh builder on each call, so separate callers never share builder state.
         */
        public static AuditLoggingEventBuilder getInstance() {
            return new AuditLoggingEventBuilder();
        }

        public AuditLoggingEventBuilder target(String target) {
            this.target = target;
            return this;
        }

        public AuditLoggingEventBuilder category(String category) {
            this.category = category;
            return this;
        }

        public AuditLoggingEventBuilder suser(String suser) {
            this.suser = suser;
            return this;
        }

        public AuditLoggingEventBuilder duser(String duser) {
            this.duser = duser;
            return this;
        }

        public AuditLoggingEventBuilder message(String message) {
            this.message = message;
            return this;
        }

        public AuditLoggingEventBuilder outcome(Outcome outcome) {
            this.outcome = outcome;
            return this;
        }

        public AuditLoggingEventBuilder severity(Severity severity) {
            this.severity = severity;
            return this;
        }

        public AuditLoggingEventBuilder src(String src) {
            this.src = src;
            return this;
        }

        /**
         * Nothing is validated here, so null fields pass straight into the event.
         */
        public AuditEvent build() {
            return new AuditEvent(target, category, suser, duser, message, outcome, severity, src);
        }
    }
}
