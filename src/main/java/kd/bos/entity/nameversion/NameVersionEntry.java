/*
 * Maps one row of a basedata's version entry table to a bean. Each getter's
 * SimplePropertyAttribute ties a property to a column alias: EntryId is the primary key, and Id
 * links the row to its basedata record.
 */
package kd.bos.entity.nameversion;

import java.util.Date;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.SimplePropertyAttribute;

/**
 * One name version: the name valid from the start date to the end date.
 */
public class NameVersionEntry {

    /**
     * Boxed, so a row not yet given a key holds null rather than zero.
     */
    private Long entryId;

    /**
     * An ordinary column here, unlike in NameVersion, so rows are told apart only by entryId.
     */
    private Long id;

    /**
     * A LocaleString, so one row can keep the name in several locales.
     */
    private LocaleString name;

    /**
     * startDate and endDate are plain Date values; nothing in this bean checks their order.
     */
    private Date startDate;

    private Date endDate;

    /**
     * Held as a string, not a boolean, so it is compared as text.
     */
    private String enable;

    @SimplePropertyAttribute(name = "EntryId", alias = "FEntryID", isPrimaryKey = true)
    public Long getEntryId() {
        return entryId;
    }

    public void setEntryId(Long entryId) {
        this.entryId = entryId;
    }

    /**
     * The id of the basedata record.
     */
    @SimplePropertyAttribute(name = "Id", alias = "FID")
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    @SimplePropertyAttribute(name = "Name", alias = "FName")
    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    @SimplePropertyAttribute(name = "StartDate", alias = "FStartDate")
    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    @SimplePropertyAttribute(name = "EndDate", alias = "FEndDate")
    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    /**
     * "1" enabled, "0" disabled.
     */
    @SimplePropertyAttribute(name = "Enable", alias = "FEnable")
    public String getEnable() {
        return enable;
    }

    public void setEnable(String enable) {
        this.enable = enable;
    }
}
