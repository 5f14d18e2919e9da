/*
 * Asks an implementer for a heartbeat code for a string; the four codes, NONE through COMBINED,
 * carry the integers 0 to 3, which getCode returns.
 */
package heartbeat;

public interface HeartBeatInfo {

    enum HeartBeatCode {
        NONE(0),
        SDK(1),
        GLOBAL(2),
        COMBINED(3);

        private final int code;

        HeartBeatCode(int i) {
            this.code = i;
        }

        public int getCode() {
            return this.code;
        }
    }

    HeartBeatCode getHeartBeatCode(String str);
}
