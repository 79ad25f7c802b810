/*
 * Reads a FileInputStream line by line through a 512-byte buffer, without allocating anything per
 * line. attach must be called before readLine or skipLine, and it resets the buffer position. Both
 * methods share pos and count, so skipLine can finish a line that readLine cut short.
 */
package com.solmevan.monitor;

import java.io.FileInputStream;
import java.io.IOException;

class LineReader {

    private int bufsize;
    private byte[] buffer;
    private FileInputStream stream;

    private int count;
    private int pos;

    public LineReader() {
        bufsize = 512;
        buffer = new byte[bufsize];
    }

    public void attach(FileInputStream stream) {
        this.stream = stream;
        count = 0;
        pos = 0;
    }

    /** 读取字节流直到换行并且把所有读取的字节流放入line中 */
    public int readLine(final byte[] line) throws IOException {
        byte b;
        if (pos >= count) {
            count = stream.read(buffer);
            pos = 0;
        }
        int i = 0;
        // Stops at a newline, at the end of the stream or when the line array is full; the newline
        // is never copied.
        while (count != -1 && i < line.length && buffer[pos] != '\n') {
            b = buffer[pos];
            line[i] = b;
            ++pos;
            ++i;
            if (pos >= count) {
                count = stream.read(buffer);
                pos = 0;
            }
        }
        // A full array leaves the rest of the line unread
        if (i < line.length) {
            // Moves past the newline only when the line fit, so a 5-byte array on abcdefg returns
            // 5 and leaves pos at f.
            ++pos;
        }
        // Returns -1 only at the end of the stream with nothing read; an empty line returns 0.
        return count == -1 && i == 0 ? -1 : i;
    }

    /** 跳过当前行剩余的字节流 */
    public void skipLine() throws IOException {
        if (pos >= count) {
            count = stream.read(buffer);
            pos = 0;
        }
        while (count != -1 && buffer[pos] != '\n') {
            ++pos;
            if (pos >= count) {
                count = stream.read(buffer);
                pos = 0;
            }
        }
        ++pos;
    }
}
