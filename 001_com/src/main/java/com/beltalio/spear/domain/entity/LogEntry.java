package com.beltalio.spear.domain.entity;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.beltalio.spear.domain.entity.enums.LogEntryType;
import com.beltalio.spear.utils.json.NodeBuilder;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * Log entry.
 */
@Entity
@Table(name = "log_entries")
public class LogEntry extends BaseEntity {

    private static final long serialVersionUID = 1L;

    // Log message
    @Column(nullable = false, columnDefinition = "TEXT")
    private String message;

    // Log type
    @Column(nullable = false)
    @Enumerated(EnumType.STRING)
    private LogEntryType type;

    // Time field
    @Column(nullable = false)
    @Temporal(TemporalType.TIMESTAMP)
    private Date time;

    // Read flag
    private Boolean read = false;

    /**
     * JPA Constructor.
     */
    public LogEntry() {
    }

    /**
     * Constructor.
     */
    public LogEntry(String message, LogEntryType type, Date time) {
        // message, type and time map to non-null columns, and read starts as false.
        this.message = message;
        this.type = type;
        this.time = time;
    }

    /**
     * Returns the JSON representation of this log entry.
     *
     * @return object node.
     */
    public ObjectNode toJson() {
        ObjectMapper mapper = new ObjectMapper();

        ObjectNode objectNode = mapper.createObjectNode();
        NodeBuilder.put(objectNode, "id", getId());
        NodeBuilder.put(objectNode, "type", getType().toString());
        NodeBuilder.put(objectNode, "message", getMessage());
        // Sent as 1 or 0 rather than a boolean. read must not be null here, since it is unboxed.
        NodeBuilder.put(objectNode, "read", isRead() ? 1 : 0);
        // A new formatter is created on each call because SimpleDateFormat is not thread-safe. The
        // pattern is day-first and uses the default time zone.
        DateFormat df = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        NodeBuilder.put(objectNode, "time", df.format(getTime()));

        return objectNode;
    }

    /**
     * Returns log message.
     *
     * @return log message
     */
    public String getMessage() {
        return message;
    }

    /**
     * Sets log message.
     */
    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Returns log type.
     *
     * @return log type
     */
    public LogEntryType getType() {
        return type;
    }

    /**
     * Sets log type.
     *
     * @param type log type
     */
    public void setType(LogEntryType type) {
        // The type is stored by constant name, so renaming a LogEntryType constant leaves existing
        // rows with values that no longer match.
        this.type = type;
    }

    /**
     * Returns time field.
     *
     * @return time field
     */
    public Date getTime() {
        return time;
    }

    /**
     * Sets time field.
     *
     * @param time time field
     */
    public void setTime(Date time) {
        this.time = time;
    }

    /**
     * Checks read flag.
     *
     * @return true if read, false otherwise
     */
    public Boolean isRead() {
        return read;
    }

    /**
     * Sets read flag.
     *
     * @param read true if read, false otherwise
     */
    public void setRead(Boolean read) {
        this.read = read;
    }

}
