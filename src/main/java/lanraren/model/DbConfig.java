/*
 * Plain data holder pairing a name with a config string and an integer id.
 */
package lanraren.model;

public class DbConfig {
    int id;
    String name;
    String config;

    public DbConfig() {
    }

    public DbConfig(String name, String config) {
        this.name = name;
        this.config = config;
    }

    public DbConfig(int id, String name, String config) {
        this.id = id;
        this.name = name;
        this.config = config;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setConfig(String config) {
        this.config = config;
    }

    /**
     * The int id is widened to long on return, so callers read a long even though setId and the
     * constructors take an int.
     */
    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getConfig() {
        return config;
    }
}
