/*
 * Buffers characters from a wrapped Reader and splits them into lines at a configurable
 * end-of-line char, using the buffer, mark and skip logic of java.io.BufferedReader. Unread data
 * sits in charBuf between nextChar and nChars, and fill() refills it while keeping any marked span
 * within the read-ahead limit. readLine also ends a line at '\r' and then sets skipLF, so the next
 * read, skip, ready or readLine drops one following eolChar; with the default '\n', a "\r\n" pair
 * counts as one break. Every public operation locks on the wrapped reader, and close() clears it
 * so later calls fail in ensureOpen.
 */
package com.telnolia.integrator.util;

import java.io.IOException;
import java.io.Reader;

/**
 * Reads a line based on the end of the line definied as an char on the constructor.
 * @see java.io.BufferedReader
 */
public class LineReader extends Reader
{

    /**
     * Set to null by close(); ensureOpen treats null as a closed stream.
     */
    private Reader                in;
    /**
     * Unread characters run from charBuf[nextChar] to charBuf[nChars - 1]; nextChar >= nChars
     * means the buffer is drained.
     */
    private char                  charBuf[];
    private int                   nChars;
    private int                   nextChar;

    /**
     * markedChar holds a buffer index once mark() is called, UNMARKED before that, and INVALIDATED
     * once reading has passed the read-ahead limit; reset() tells the last two apart by value.
     */
    private static final int      INVALIDATED             = -2;
    private static final int      UNMARKED                = -1;
    private int                   markedChar              = UNMARKED;
    private int                   readAheadLimit          = 0;
    /**
     * True right after readLine ended a line at '\r', so that one eolChar directly after it is
     * dropped.
     */
    private boolean               skipLF                  = false;
    /**
     * Copy of skipLF taken by mark() and restored by reset(), so a reset replays the same pending
     * skip.
     */
    private boolean               markedSkipLF            = false;

    private static int            defaultBufSize          = 8192;
    private static int            defaultLineLength       = 80;

    private char                  eolChar                 = '\n';

    public LineReader(Reader in, int sz, char eolChar)
    {
        // Passing the wrapped reader to super makes it the lock object that every synchronized
        // block uses.
        super(in);
        if (sz <= 0) {
            throw new IllegalArgumentException("Buffer size <= 0");
        }
        this.in = in;
        charBuf = new char[sz];
        nChars = 0;
        nextChar = 0;
        this.eolChar = eolChar;
    }

    public LineReader(Reader in, char eolChar)
    {
        this(in, defaultBufSize, eolChar);
    }

    public LineReader(Reader in)
    {
        this(in, '\n');
    }

    public LineReader(Reader in, int sz)
    {
        this(in, sz, '\n');
    }

    private void ensureOpen() throws IOException
    {
        if (in == null) {
            throw new IOException("Stream closed");
        }
    }

    /**
     * Reads more characters into charBuf. With a valid mark, it first moves the marked span to the
     * front, growing the buffer to readAheadLimit if that exceeds its length. For example, with an
     * 8-char buffer, mark at 5, limit 6 and nextChar 8, delta is 3: chars 5..7 move to 0..2 and
     * new input lands at 3..7.
     */
    private void fill() throws IOException
    {
        int dst;
        if (markedChar <= UNMARKED) {
            /* No mark */
            dst = 0;
        } else {
            /* Marked */
            int delta = nextChar - markedChar;
            // Once the limit's worth of chars has been read since the mark, the mark is dropped
            // and the whole buffer is reused.
            if (delta >= readAheadLimit) {
                /* Gone past read-ahead limit: Invalidate mark */
                markedChar = INVALIDATED;
                readAheadLimit = 0;
                dst = 0;
            } else {
                if (readAheadLimit <= charBuf.length) {
                    /* Shuffle in the current buffer */
                    System.arraycopy(charBuf, markedChar, charBuf, 0, delta);
                    markedChar = 0;
                    dst = delta;
                } else {
                    /* Reallocate buffer to accommodate read-ahead limit */
                    char ncb[] = new char[readAheadLimit];
                    System.arraycopy(charBuf, markedChar, ncb, 0, delta);
                    charBuf = ncb;
                    markedChar = 0;
                    dst = delta;
                }
                nChars = delta;
                nextChar = delta;
            }
        }

        int n;
        // A read of 0 chars is retried, since only -1 means end of input. On -1, nChars and
        // nextChar stay as they were, so callers see nextChar >= nChars and report EOF.
        do {
            n = in.read(charBuf, dst, charBuf.length - dst);
        } while (n == 0);
        if (n > 0) {
            nChars = dst + n;
            nextChar = dst;
        }
    }

    @Override
    public int read() throws IOException
    {
        synchronized (lock) {
            ensureOpen();
            for (;;) {
                if (nextChar >= nChars) {
                    fill();
                    if (nextChar >= nChars) {
                        return -1;
                    }
                }
                // Drops the single eolChar pending after a '\r' terminator, then loops in case
                // that emptied the buffer.
                if (skipLF) {
                    skipLF = false;
                    if (charBuf[nextChar] == eolChar) {
                        nextChar++;
                        continue;
                    }
                }
                return charBuf[nextChar++];
            }
        }
    }

    /**
     * Reads from the buffer.
     *
     * @param cbuf Destination charbuffer
     * @param off The buffer offset
     * @param len  The length
     * @throws IOException if an error occurs
     * @return The length read
     */
    private int read1(char[] cbuf, int off, int len) throws IOException
    {
        if (nextChar >= nChars) {
            /* If the requested length is at least as large as the buffer, and
               if there is no mark/reset activity, and if line feeds are not
               being skipped, do not bother to copy the characters into the
               local buffer.  In this way buffered streams will cascade
               harmlessly. */
            if (len >= charBuf.length && markedChar <= UNMARKED && !skipLF) {
                return in.read(cbuf, off, len);
            }
            fill();
        }
        if (nextChar >= nChars) {
            return -1;
        }
        // Same pending-skip rule as read(), with a refill if the dropped char was the last one
        // buffered.
        if (skipLF) {
            skipLF = false;
            if (charBuf[nextChar] == eolChar) {
                nextChar++;
                if (nextChar >= nChars) {
                    fill();
                }
                if (nextChar >= nChars) {
                    return -1;
                }
            }
        }
        int n = Math.min(len, nChars - nextChar);
        System.arraycopy(charBuf, nextChar, cbuf, off, n);
        nextChar += n;
        return n;
    }

    @Override
    public int read(char[] cbuf, int off, int len) throws IOException
    {
        synchronized (lock) {
            ensureOpen();
            // The (off + len) < 0 test catches int overflow of the sum.
            if ((off < 0) || (off > cbuf.length) || (len < 0) || ((off + len) > cbuf.length) || ((off + len) < 0)) {
                throw new IndexOutOfBoundsException();
            } else if (len == 0) {
                return 0;
            }

            int n = read1(cbuf, off, len);
            if (n <= 0) {
                return n;
            }

            // Further chunks are read only while the wrapped reader reports ready, so the call
            // blocks at most once.
            while ((n < len) && in.ready()) {
                int n1 = read1(cbuf, off + n, len - n);
                if (n1 <= 0) {
                    break;
                }
                n += n1;
            }
            return n;
        }
    }

    /**
     * Read the line.
     *
     * @param ignoreLF -- if true, a leading end-of-line char is skipped
     * @throws IOException If an Error occurs
     * @return The line
     */
    protected String readLine(boolean ignoreLF) throws IOException
    {
        StringBuilder sBuilder = null;
        // Either ignoreLF or a pending skip from a previous '\r' terminator drops one leading
        // eolChar.
        boolean omitLF = ignoreLF || skipLF;

        synchronized (lock) {
            ensureOpen();

            for (;;) {

                if (nextChar >= nChars) {
                    fill();
                }
                if (nextChar >= nChars) { // EOF
                    // At end of input, an unterminated partial line is returned, while an empty
                    // remainder gives null; so "ab" yields "ab", then null.
                    if (sBuilder != null && sBuilder.length() > 0) {
                        return sBuilder.toString();
                    } else {
                        return null;
                    }
                }
                boolean eol = false;
                char chr = 0;
                int i;

                /* Skip a leftover end-of-line char, if necessary */
                if (omitLF && (charBuf[nextChar] == eolChar)) {
                    nextChar++;
                }

                skipLF = false;
                omitLF = false;
                char eolNv = eolChar;

                // Either eolChar or '\r' ends the line, so with eolChar ';' the input "a\rb;c"
                // gives "a", "b", "c".
                for (i = nextChar; i < nChars; i++) {
                    chr = charBuf[i];
                    if ((chr == eolNv) || (chr == '\r')) {
                        eol = true;
                        break;
                    }
                }

                int startChar = nextChar;
                nextChar = i;

                // The terminator is consumed but not returned. A '\r' sets skipLF, so "ab\r\ncd"
                // with eolChar '\n' gives "ab" and then "cd", with no empty line between.
                if (eol) {
                    String str;
                    if (sBuilder == null) {
                        str = new String(charBuf, startChar, i - startChar);
                    } else {
                        sBuilder.append(charBuf, startChar, i - startChar);
                        str = sBuilder.toString();
                    }
                    nextChar++;
                    if (chr == '\r') {
                        skipLF = true;
                    }
                    return str;
                }

                // No terminator is in the buffer yet, so the partial line is kept in sBuilder and
                // the loop refills; lines longer than the buffer are joined this way.
                if (sBuilder == null) {
                    sBuilder = new StringBuilder(defaultLineLength);
                }
                sBuilder.append(charBuf, startChar, i - startChar);
            }
        }
    }

    public String readLine() throws IOException
    {
        return readLine(false);
    }

    /**
     * Returns how many chars were skipped, which is fewer than n only at end of input; a pending
     * eolChar after '\r' is dropped without being counted.
     */
    @Override
    public long skip(long n) throws IOException
    {
        if (n < 0L) {
            throw new IllegalArgumentException("skip value is negative");
        }
        synchronized (lock) {
            ensureOpen();
            long r = n;
            while (r > 0) {
                if (nextChar >= nChars) {
                    fill();
                }
                if (nextChar >= nChars) { /* EOF */
                    break;
                }
                if (skipLF) {
                    skipLF = false;
                    if (charBuf[nextChar] == eolChar) {
                        nextChar++;
                    }
                }
                long d = nChars - nextChar;
                if (r <= d) {
                    nextChar += r;
                    r = 0;
                    break;
                } else {
                    r -= d;
                    nextChar = nChars;
                }
            }
            return n - r;
        }
    }

    @Override
    public boolean ready() throws IOException
    {
        // A pending skip is resolved only when a char is already buffered or in.ready() promises
        // one, so ready() does not wait for input.
        synchronized (lock) {
            ensureOpen();
            /*
             * If newline needs to be skipped and the next char to be read is a
             * newline character, then just skip it right away.
             */
            if (skipLF) {
                /*
                 * Note that in.ready() will return true if and only if the next
                 * read on the stream will not block.
                 */
                if (nextChar >= nChars && in.ready()) {
                    fill();
                }
                if (nextChar < nChars) {
                    if (charBuf[nextChar] == eolChar) {
                        nextChar++;
                    }
                    skipLF = false;
                }
            }
            return (nextChar < nChars) || in.ready();
        }
    }

    @Override
    public boolean markSupported()
    {
        return true;
    }

    @Override
    public void mark(int readAheadLimit) throws IOException
    {
        if (readAheadLimit < 0) {
            throw new IllegalArgumentException("Read-ahead limit < 0");
        }
        synchronized (lock) {
            ensureOpen();
            this.readAheadLimit = readAheadLimit;
            markedChar = nextChar;
            markedSkipLF = skipLF;
        }
    }

    @Override
    public void reset() throws IOException
    {
        synchronized (lock) {
            ensureOpen();
            // A negative markedChar means no usable mark: INVALIDATED gives "Mark invalid" and
            // UNMARKED gives "Stream not marked".
            if (markedChar < 0) {
                throw new IOException((markedChar == INVALIDATED) ? "Mark invalid" : "Stream not marked");
            }
            nextChar = markedChar;
            skipLF = markedSkipLF;
        }
    }

    @Override
    public void close() throws IOException
    {
        synchronized (lock) {
            if (in == null) {
                return;
            }
            in.close();
            in = null;
            charBuf = null;
        }
    }
}
