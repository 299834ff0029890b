/*
 * Abstract component that provides an R1.d_2 and a u_2; close() closes that R1.d_2.
 */
package J1;

import android.content.Context;

import java.io.Closeable;
import java.io.IOException;

abstract class v_2 implements Closeable {

    interface a_2 {

        a_2 a(Context application);

        v_2 build();

    }

    abstract R1.d_2 c();

    abstract u_2 e();

    @Override
    public void close() throws IOException {
        c().close();
    }

}
