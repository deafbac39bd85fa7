/*
 * Plain data holder for one statistics entry: a time in milliseconds, a total and a display title.
 */
package lanraren.model;

public class StatisticsMain {
    private String dateTitle;
    private Long dateInMillis;
    private Long total;

    public StatisticsMain() {
    }

    /**
     * Total is taken as a primitive long and boxed. DateTitle is not set here and stays null until
     * setDateTitle is called.
     */
    public StatisticsMain(Long dateInMillis, long total) {
        this.dateInMillis = dateInMillis;
        this.total = total;
    }

    public void setDateTitle(String dateTitle) {
        this.dateTitle = dateTitle;
    }

    public void setDateInMillis(Long dateInMillis) {
        this.dateInMillis = dateInMillis;
    }

    public void setTotal(Long total) {
        this.total = total;
    }

    public String getDateTitle() {
        return dateTitle;
    }

    public Long getDateInMillis() {
        return dateInMillis;
    }

    public Long getTotal() {
        return total;
    }
}
