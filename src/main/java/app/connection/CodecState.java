/*
 * Mutable holder for a codec's progress: two byte arrays sized once at construction, plus cursor
 * fields (position, limit, count, mark), an integer state and a finished flag. Callers read and
 * set the fields directly through the accessors, and reset returns every scalar field to its
 * starting value so the same arrays can be reused.
 */
package app.connection;

public class CodecState {
    private int position = 0;

    private final byte[] firstBuffer;

    private int limit = 0;

    private boolean finished = false;

    private final byte[] secondBuffer;

    private int count = 0;

    /**
     * -1 marks "no mark set"; it is the initial value and the value reset restores.
     */
    private int mark = -1;

    // 状态
    private int state = 0;

    public CodecState(int firstBufferSize, int secondBufferSize) {
        this.firstBuffer = new byte[firstBufferSize];
        this.secondBuffer = new byte[secondBufferSize];
    }

    public byte[] getFirstBuffer() {
        return this.firstBuffer;
    }

    public byte[] getSecondBuffer() {
        return this.secondBuffer;
    }

    public int getPosition() {
        return this.position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public int getLimit() {
        return this.limit;
    }

    public int getCount() {
        return this.count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public boolean isFinished() {
        return this.finished;
    }

    /**
     * Only sets the flag; nothing but reset clears it again.
     */
    public void finish() {
        this.finished = true;
    }

    public int getState() {
        return this.state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getMark() {
        return this.mark;
    }

    public void setMark(int mark) {
        this.mark = mark;
    }

    /**
     * Clears only the scalar fields; both arrays keep their contents, so bytes from earlier use
     * stay until overwritten.
     */
    public void reset() {
        this.state = 0;
        this.position = 0;
        this.count = 0;
        this.limit = 0;
        this.mark = -1;
        this.finished = false;
    }
}
