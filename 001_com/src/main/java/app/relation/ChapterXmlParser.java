package app.relation;

import com.torbedor.iReader.voice.entity.MediaChapterItem;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads a legacy audio book's chapter list (XML, one element a chapter under the root, attributes
 * as in the legacy download list). The first freeChapterNum chapters are the free ones.
 */
public class ChapterXmlParser {

    public static List<MediaChapterItem> parseChapters(String xml, int freeChapterNum) throws Exception {
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes("UTF-8"))).getDocumentElement();
        NodeList nodes = root.getChildNodes();
        List<MediaChapterItem> items = new ArrayList<>();
        for (int i = 0, n = nodes.getLength(); i < n; i++) {
            if (nodes.item(i).getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            Element e = (Element) nodes.item(i);
            MediaChapterItem item = new MediaChapterItem();
            item.mChapterId = Integer.parseInt(e.getAttribute("chapter_id"));
            item.mChapterName = e.getAttribute("chapter_name");
            item.mSize = parseLong(e.getAttribute("file_size"));
            item.mDuration = (int) parseLong(e.getAttribute("duration"));
            item.mIsFree = items.size() < freeChapterNum;
            items.add(item);
        }
        return items;
    }

    private static long parseLong(String value) {
        return value == null || value.isEmpty() ? 0 : Long.parseLong(value);
    }
}
