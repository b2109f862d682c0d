// Stand-in for the game server: the entity data that a metadata packet carries.
package net.minecraft.server.v1_15_R1;

import java.util.Map;
import java.util.TreeMap;

public class DataWatcher {

    /**
     * Named keys; the game keys by id.
     */
    private final Map<String, Object> values = new TreeMap<>();

    void set(String key, Object value) { values.put(key, value); }

    @Override
    public String toString() { return values.toString(); }

}
