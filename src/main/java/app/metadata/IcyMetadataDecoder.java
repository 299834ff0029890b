package app.metadata;

import B0.b_2;
import B0.c_2;

import V2.e_2;

import androidx.media3.common.Metadata;
import androidx.media3.extractor.metadata.icy.IcyInfo;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CharsetDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class IcyMetadataDecoder extends c_2
{
    private static final Pattern metadataPattern = Pattern.compile("(.+?)='(.*?)';", 32);
    private final CharsetDecoder primaryDecoder = e_2.c.newDecoder();
    private final CharsetDecoder fallbackDecoder = e_2.b.newDecoder();


    // Decodes with the primary charset, falling back to the second one; null if both fail.
    private String decodeBuffer(ByteBuffer buf)
    {
        String result;
        try {
            result = primaryDecoder.decode(buf).toString();
        }
        catch (CharacterCodingException e) {
            primaryDecoder.reset();
            buf.rewind();

            try {
                return fallbackDecoder.decode(buf).toString();
            }
            catch (CharacterCodingException e2) {
                return null;
            }
            finally {
                fallbackDecoder.reset();
                buf.rewind();
            }
        }
        catch (Throwable e) {
            primaryDecoder.reset();
            buf.rewind();
            throw e;
        }
        primaryDecoder.reset();
        buf.rewind();

        return result;
    }


    @Override
    protected Metadata b(b_2 inputBuffer, ByteBuffer buffer)
    {
        String type = decodeBuffer(buffer);

        byte[] outData = new byte[buffer.limit()];
        buffer.get(outData);
        IcyInfo entry = null;

        if (type == null) {
            entry = new IcyInfo(outData, null, null);
            return new Metadata(entry);
        }

        String streamTitle = null;
        String streamUrl = null;

        Matcher matcher = metadataPattern.matcher(type);
        for (int start = 0; matcher.find(start); start = matcher.end()) {
            String key = matcher.group(1);
            String value = matcher.group(2);

            if (key != null) {

                key = V2.c_2.e(key);
                switch (key) {

                    case "streamurl":
                    streamUrl = value;
                    break;

                    case "streamtitle":
                    streamTitle = value;
                    break;

                    default:
                    break;

                }

            }
        }

        entry = new IcyInfo(outData, streamTitle, streamUrl);

        return new Metadata(new Metadata.Entry[] { entry });
    }
}
