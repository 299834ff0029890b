package media.webp;

import Z.A_2;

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
 * Sniffing is done here; extracting, seeking and output wiring are all passed to headerReader,
 * which is built with the "image/webp" MIME type.
 */
public final class WebpExtractor implements p_2 {
    private final L_2 headerReader = new L_2(-1, -1, "image/webp");
    private final A_2 scratch = new A_2(4);

    @Override
    public void g(r_2 extractorOutput) {
        headerReader.g(extractorOutput);
    }

    /**
     * Returns true only when both 4-byte words match their fixed tags; a mismatch in the first
     * word returns false without reading the second.
     */
    @Override
    public boolean i(q_2 extractorInput) throws b0.a_2.a_3, d_2.a_2, o_2.b_2, b0.q_2, v_2.a_2, y_2.a_2,
            EOFException, InterruptedIOException {
        scratch.Q(4);
        extractorInput.n(
                scratch.e(),
                /* offset= */ 0,
                /* length= */ 4);
        if (scratch.J() != 0x52494646) {
            return false;
        }
        // The four bytes between the two tags are passed over and never compared.
        extractorInput.f(4);
        scratch.Q(4);
        extractorInput.n(
                scratch.e(),
                /* offset= */ 0,
                /* length= */ 4);
        return scratch.J() == 0x57454250;
    }

    @Override
    public int d(q_2 extractorInput, I_2 seekPosition)
            throws b0.a_2.a_3,
            d_2.a_2,
            o_2.b_2,
            b0.q_2,
            v_2.a_2,
            y_2.a_2,
            EOFException,
            InterruptedIOException {
        return headerReader.d(extractorInput, seekPosition);
    }

    @Override
    public void a(long position, long timeUs) {
        headerReader.a(position, timeUs);
    }

    /**
     * Nothing is held here beyond headerReader, so there is nothing to free.
     */
    @Override
    public void release() {
        // Intentionally empty.
    }
}
