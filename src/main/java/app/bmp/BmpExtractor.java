package app.bmp;

import b0.d_2;
import b0.o_2;
import b0.v_2;
import b0.y_2;

import java.io.EOFException;
import java.io.InterruptedIOException;

import s0.I_2;
import s0.L_2;
import s0.p_2;
import s0.q_2;
import s0.r_2;

/**
 * Every extractor call except release goes unchanged to a single delegate built with the BM
 * signature, a two-byte length and the image/bmp type; release passes nothing on.
 */
public final class BmpExtractor implements p_2 {
    // 16973 is 0x424D, the two-byte "BM" file signature.
    private final L_2 delegate = new L_2(16973, 2, "image/bmp");

    public void a(long position, long timeUs) {
        this.delegate.a(position, timeUs);
    }

    public int d(q_2 input, I_2 positionHolder) throws b0.a_2.a_3, d_2.a_2, o_2.b_2, b0.q_2, v_2.a_2, y_2.a_2, EOFException, InterruptedIOException {
        return this.delegate.d(input, positionHolder);
    }

    public void g(r_2 output) {
        this.delegate.g(output);
    }

    public boolean i(q_2 input) throws b0.a_2.a_3, d_2.a_2, o_2.b_2, b0.q_2, v_2.a_2, y_2.a_2, EOFException, InterruptedIOException {
        return this.delegate.i(input);
    }

    public void release() {
    }
}
