/*
 * Reads and writes small XML lists of code and name items, using an XmlPullParser and an
 * XmlSerializer kept in fields. Reading runs initRead, which opens the file and binds the parser,
 * then one call to parse or parseName, then unInitRead. After a complete walk the parser rests at
 * END_DOCUMENT, so a second call without a new initRead returns an empty result. Writing runs
 * initWrite, then writeTag with a StructBaseDataInfo (or the start, tag, attribute and
 * end-document calls in that order), then unInitWrite to flush and close. Read and write state use
 * separate fields, so both sides can be open at once.
 */
package com.teltelio.myclub.tcpclient;

import android.content.Context;
import android.util.Xml;

import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class PullParseHandler {
    /**
     * The layout is root > item > code, name. parse and parseName look only at item, code and
     * name, so the root name is written but never checked on reading.
     */
    private static final String TAG_ITEM = "item";
    private static final String TAG_CODE = "code";
    private static final String TAG_NAME = "name";

    private static final String TAG_INTEREST = "interest";
    private static final String TAG_VOCHICE = "vochice";
    private static final String TAG_INDUSTRY = "industry";
    private static final String TAG_AGES = "age";

    private Context mContext = null;
    private FileInputStream mFile = null;
    private XmlPullParser mParser = null;
    private XmlPullParserFactory mFactory = null;

    private FileOutputStream mOFile = null;
    private OutputStreamWriter mOWriter = null;
    private BufferedWriter mBWriter = null;
    private XmlSerializer mXmlSeri = null;
    private String mOCharType = null;

    /**
     * Opens filePath and binds a new pull parser to it, decoding with the given charset name. A
     * missing file or a parser setup error is rethrown unchecked as RuntimeException. It does not
     * release a reader opened earlier, so call unInitRead between files.
     */
    public void initRead(Context context, String filePath, String CharType) {
        mContext = context;
        try {
            mFile = new FileInputStream(filePath);
            mFactory = XmlPullParserFactory.newInstance();
            mParser = mFactory.newPullParser();
            mParser.setInput(mFile, CharType);

        } catch (FileNotFoundException e) {

            throw new RuntimeException(e);
        } catch (XmlPullParserException e) {

            throw new RuntimeException(e);
        }
    }

    /**
     * First closes any earlier output through unInitWrite. It then creates or truncates filePath
     * and stacks FileOutputStream, OutputStreamWriter and BufferedWriter. An unsupported charset
     * name raises UnsupportedEncodingException, which is an IOException and is rethrown as
     * RuntimeException. The name is also kept for the XML declaration.
     */
    public void initWrite(Context context, String filePath, String CharType) {
        unInitWrite();
        mContext = context;
        try {
            mOFile = new FileOutputStream(filePath);
            mOWriter = new OutputStreamWriter(mOFile, CharType);
            mOCharType = CharType;
            mBWriter = new BufferedWriter(mOWriter);
            mXmlSeri = Xml.newSerializer();
        } catch (FileNotFoundException e) {
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Close errors are ignored, and the method may be called when nothing is open.
     */
    public void unInitRead() {
        mParser = null;
        mFactory = null;
        if (null != mFile) {
            try {
                mFile.close();
            } catch (IOException e) {

            }
        }
        mFile = null;
    }

    /**
     * Closes from the outermost writer inward, so closing mBWriter flushes its buffered text into
     * the file first. The later closes have no further effect on streams already closed, and any
     * close error is ignored. mXmlSeri stays set until the next initWrite replaces it.
     */
    public void unInitWrite() {
        if (null != mBWriter) {
            try {
                mBWriter.close();
            } catch (IOException e) {

            }
        }
        if (null != mOWriter) {
            try {
                mOWriter.close();
            } catch (IOException e) {

            }
        }
        if (null != mOFile) {
            try {
                mOFile.close();
            } catch (IOException e) {

            }
        }
        mBWriter = null;
        mOWriter = null;
        mOFile = null;
    }

    /**
     * Binds the serializer to mBWriter and writes the declaration with the saved charset name and
     * standalone set to true. It needs initWrite first. Unlike the other write helpers, it drops
     * failures without printing them.
     */
    public void writeStartDocument() {
        try {
            mXmlSeri.setOutput(mBWriter);
            mXmlSeri.startDocument(mOCharType, true);
        } catch (IllegalArgumentException | IllegalStateException | IOException e) {
        }
    }

    /**
     * endDocument closes any start tags still open and flushes the serializer into mBWriter. The
     * text reaches the file only when unInitWrite closes the writer.
     */
    public void writeEndDocument() {


        try {
            mXmlSeri.endDocument();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Tags are written in no namespace, given as the empty string.
     */
    public void writeStartTag(String xmlTag) {
        try {
            mXmlSeri.startTag("", xmlTag);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void writeEndTag(String xmlTag) {
        try {
            mXmlSeri.endTag("", xmlTag);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The serializer accepts an attribute only right after writeStartTag, before any text or child
     * element. Otherwise it throws IllegalStateException, which is printed and the attribute is
     * lost.
     */
    public void writeTagAttr(String tagAttr, String tagAttrValue) {
        try {
            mXmlSeri.attribute("", tagAttr, tagAttrValue);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes one complete element through mXmlSeri, and the serializer escapes characters such as
     * < and & in the text. A null value becomes an empty element.
     */
    private void writeTag(XmlSerializer xml, String tag, String value) {
        try {
            String str = value;
            if (null == value) {
                str = "";
            }
            mXmlSeri.startTag("", tag);
            mXmlSeri.text(str);
            mXmlSeri.endTag("", tag);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // Writes the bytes as lowercase hex text.
    private void writeTag(XmlSerializer xml, String tag, byte[] value) {
        // Each byte yields two characters, high nibble first, so leading zeros are kept.
        StringBuilder str = new StringBuilder();
        int N = value.length;
        for (int i = 0; i < N; i++) {
            // The 0xf mask drops the sign bits that >> copies in for negative bytes. For {0x0A,
            // (byte) 0xFF}, 0x0A gives 0 and a; -1 >> 4 is still -1, masked to 15, so 0xFF gives f
            // and f, and the result is 0aff. A null array throws at value.length, and an empty one
            // gives an empty element.
            int hex = ((value[i] >> 4) & 0xf);
            // Maps 0 to 9 onto '0' to '9' and 10 to 15 onto 'a' to 'f'; for example 12 becomes 12
            // - 10 + 'a' = 'c'.
            hex = hex < 10 ? hex + '0' : hex - 10 + 'a';
            str.append((char) hex);
            hex = (value[i] & 0xf);
            hex = hex < 10 ? hex + '0' : hex - 10 + 'a';
            str.append((char) hex);
        }
        writeTag(xml, tag, str.toString());
    }

    private void writeTag(XmlSerializer xml, String tag, long value) {
        writeTag(xml, tag, String.valueOf(value));
    }

    private void writeTag(XmlSerializer xml, String tag, int value) {
        writeTag(xml, tag, String.valueOf(value));
    }

    /**
     * Writes one whole document: the declaration, a root chosen by eDataType, one item per entry
     * of mDataArray in array order, then the closing tags. It calls writeStartDocument and
     * writeEndDocument itself, so the caller only runs initWrite before and unInitWrite after. A
     * type outside the four enDataBase values writes no root, and the items then sit directly at
     * document level.
     */
    public void writeTag(StructPnd.StructBaseDataInfo obj) {
        writeStartDocument();

        switch (obj.eDataType) {
            case CommandUtils.enDataBaseInterest:
                writeStartTag(TAG_INTEREST);
                break;
            case CommandUtils.enDataBaseVehicle:
                writeStartTag(TAG_VOCHICE);
                break;
            case CommandUtils.enDataBaseIndustry:
                writeStartTag(TAG_INDUSTRY);
                break;
            case CommandUtils.enDataBaseAge:
                writeStartTag(TAG_AGES);
                break;
            default:
                break;
        }

        for (StructPnd.StructBaseData ndf : obj.mDataArray) {
            writeStartTag(TAG_ITEM);
            writeTag(mXmlSeri, TAG_CODE, ndf.nCode);
            writeTag(mXmlSeri, TAG_NAME, ndf.strName);
            writeEndTag(TAG_ITEM);
        }

        switch (obj.eDataType) {
            case CommandUtils.enDataBaseInterest:
                writeEndTag(TAG_INTEREST);
                break;
            case CommandUtils.enDataBaseVehicle:
                writeEndTag(TAG_VOCHICE);
                break;
            case CommandUtils.enDataBaseIndustry:
                writeEndTag(TAG_INDUSTRY);
                break;
            case CommandUtils.enDataBaseAge:
                writeEndTag(TAG_AGES);
                break;
            default:
                break;
        }
        writeEndDocument();
    }

    /**
     * Walks events up to END_DOCUMENT, keeping the last code and name seen and storing the pair
     * when an item closes. For <item><code>7</code><name>Red</name></item> the map gains 7 -> Red.
     * A later item with the same code replaces the earlier name. An item lacking a code or name
     * reuses the previous item's value, or 0 and the empty string for the first item.
     */
    public Map<Integer, String> parse() {
        Map<Integer, String> list = new HashMap<Integer, String>();
        Integer code = 0;
        String name = "";

        try {

            int event = mParser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                String tagName = mParser.getName();

                switch (event) {
                    case XmlPullParser.START_TAG:
                        if (TAG_CODE.equals(tagName)) {
                            // nextText returns the element's text and leaves the parser on its end
                            // tag, which the next() below steps past. Text that is not a plain
                            // decimal int throws NumberFormatException; it is not caught here and
                            // ends the walk.
                            code = Integer.parseInt(mParser.nextText());
                        } else if (TAG_NAME.equals(tagName)) {
                            name = mParser.nextText();

                        }
                        break;
                    case XmlPullParser.END_TAG:
                        if (TAG_ITEM.equals(tagName)) {
                            list.put(code, name);
                        }
                        break;
                    default:
                        break;
                }
                event = mParser.next();
            }
            return list;
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Performs the same walk as parse but keeps only the names, in document order and with
     * duplicates. An item with no name repeats the previous one.
     */
    public List<String> parseName() {
        List<String> list = new ArrayList<String>();
        String name = "";

        try {

            int event = mParser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                String tagName = mParser.getName();

                switch (event) {
                    case XmlPullParser.START_TAG:

                        if (TAG_NAME.equals(tagName)) {
                            name = mParser.nextText();

                        }
                        break;
                    case XmlPullParser.END_TAG:
                        if (TAG_ITEM.equals(tagName)) {
                            list.add(name);
                        }
                        break;
                    default:
                        break;
                }
                event = mParser.next();
            }
            return list;
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return list;
    }

}
