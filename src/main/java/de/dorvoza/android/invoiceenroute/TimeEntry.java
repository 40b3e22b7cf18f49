package de.dorvoza.android.invoiceenroute;

/**
 * One time tracking entry, a row of the timetracking table. The project starts as "" so that
 * equals can compare it without a null check.
 */
public class TimeEntry {
    /**
     * -1 means the entry has not been stored yet.
     */
    private long id = -1L;
    private String project = "";

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getProject() {
        return project;
    }

    public void setProject(String project) {
        this.project = project;
    }

    /**
     * Compares the content but not the id, so a saved copy and an unsaved copy are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null || !o.getClass().equals(TimeEntry.class)) {
            return false;
        }
        return project.equals(((TimeEntry) o).project);
    }
}
