/*
 * Turns the bytes of an in-stream ICY metadata block into a Media3 Metadata holding one IcyInfo.
 * decode gets text from decodeBuffer, copies the same bytes out as the raw payload, then scans the
 * text for key='value'; pairs, keeping only the stream title and URL. Both charset decoders are
 * fields reused across calls, so each one is reset after use.
 */
package app.metadata;

import androidx.media3.extractor.metadata.MetadataInputBuffer;
import androidx.media3.extractor.metadata.SimpleMetadataDecoder;

import com.google.common.base.Ascii;
import com.google.common.base.Charsets;

import androidx.media3.common.Metadata;
import androidx.media3.extractor.metadata.icy.IcyInfo;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CharsetDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class IcyMetadataDecoder extends SimpleMetadataDecoder
{
    /**
     * Flag 32 is Pattern.DOTALL, so values may span line breaks; the lazy groups make
     * "StreamTitle='A';StreamUrl='B';" two matches rather than one.
     */
    private static final Pattern metadataPattern = Pattern.compile("(.+?)='(.*?)';", 32);
    private final CharsetDecoder primaryDecoder = Charsets.UTF_8.newDecoder();
    private final CharsetDecoder fallbackDecoder = Charsets.ISO_8859_1.newDecoder();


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
        // Every exit resets the decoder and rewinds the buffer, so decode can then copy all bytes
        // from position zero.
        primaryDecoder.reset();
        buf.rewind();

        return result;
    }


    @Override
    protected Metadata decode(MetadataInputBuffer inputBuffer, ByteBuffer buffer)
    {
        String type = decodeBuffer(buffer);

        // The IcyInfo keeps these raw bytes even when neither charset could decode them.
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
        // Each search resumes where the last match ended; a match is at least five characters
        // long, so start always moves forward.
        for (int start = 0; matcher.find(start); start = matcher.end()) {
            String key = matcher.group(1);
            String value = matcher.group(2);

            if (key != null) {

                // Keys match in any case, so StreamTitle and STREAMTITLE both land here; other
                // keys are skipped and a repeated key keeps its last value.
                key = Ascii.toLowerCase(key);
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
