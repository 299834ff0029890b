package app.ebml;

import androidx.media3.common.ParserException;


import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;

import androidx.media3.extractor.ExtractorInput;

/**
 * Listener for EBML elements.
 */
public interface EbmlListener {

  /**
   * Returns the type for an EBML element id.
   *
   * @param id An integer EBML element id.
   * @return The type of the element.
   */
  int getElementType(int id);

  /**
   * Returns true if an EBML element is a level 1 element.
   *
   * @param id An integer EBML element id.
   * @return True if the element is level 1, false otherwise.
   */
  boolean isLevel1Element(int id);

  /**
   * Called when a master element is encountered.
   *
   * @param id ID of the element.
   * @param elementOffset Offset of the element's data, in bytes.
   * @param elementSize Size of the element's data, in bytes.
   */
  void startMasterElement(int id, long elementOffset, long elementSize) throws ParserException;

  /**
   * Called when a master element is finished.
   *
   * @param id ID of the element.
   */
  void endMasterElement(int id) throws ParserException;

  /**
   * Called when an integer element is encountered.
   *
   * @param id ID of the element.
   * @param value Integer value of the element.
   */
  void integerElement(int id, long value) throws ParserException;

  /**
   * Called when a float element is encountered.
   *
   * @param id ID of the element.
   * @param value Float value of the element.
   */
  void floatElement(int id, double value) throws ParserException;

  /**
   * Called when a string element is encountered.
   *
   * @param id ID of the element.
   * @param value String value of the element.
   */
  void stringElement(int id, String value) throws ParserException;

  /**
   * Called when a binary element is encountered.
   *
   * @param id ID of the element.
   * @param contentsSize Size of the binary data.
   * @param input The input from which to read the binary data.
   */
  void binaryElement(int id, int contentsSize, ExtractorInput input)
      throws ParserException, IOException;
}
