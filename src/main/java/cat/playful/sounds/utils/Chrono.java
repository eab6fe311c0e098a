/*
 * Stores the System.nanoTime reading taken at construction as its start time.
 */
package cat.playful.sounds.utils;

public class Chrono {

    private Long startTime;

    public Chrono () {
        this.startTime = System.nanoTime();
    }

    public void print (String string) {
    }
}
