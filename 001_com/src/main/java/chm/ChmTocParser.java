/*
 * Reads a table-of-contents HTML file line by line, treating lines with an opening list tag, a
 * closing list tag or an item tag as list start, list end or item, and reading each item's name
 * and path from the parameter lines that follow. buildRanges records the line span of every list,
 * grouped by nesting level, and must run before loadChildren or loadChildrenFlat. Those two reopen
 * the file and collect one list's items into the shared chapters list, skipping nested lists.
 * parseToc instead builds a flat list with levels in a single pass, and cancel stops any running
 * loop.
 */
package chm;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.JNI.parser.ChapterItem;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class ChmTocParser
{
    private static final int MAX_LEVEL_BITS = 2048;
    private static final int FLAG_NONE = 0;
    private static final int FLAG_OPEN = 1 << 0;
    private static final int FLAG_LEVEL_TWO = 1 << 1;
    private static final int FLAG_LEVEL_THREE = (1 << 1) | (1 << 0);
    private static final int FLAG_LEVEL_FOUR = (1 << 2);
    private static final int FLAG_LEVEL_FIVE = (1 << 2) | (1 << 0);
    /**
     * parseToc sets FLAG_ONE once an opening list tag is seen and FLAG_SIXTEEN when an item tag is
     * seen; it creates items and applies parameters only while both are set, which is what
     * FLAG_SEVENTEEN tests.
     */
    private static final int FLAG_ONE = 1 << 0;
    private static final int FLAG_SIXTEEN = 1 << 4;
    private static final int FLAG_256 = 1 << 8;
    private static final int FLAG_4096 = 1 << 12;
    private static final int FLAG_SEVENTEEN = (1 << 4) | (1 << 0);
    private static final int FLAG_4113 = (1 << 0) | (1 << 4) | (1 << 12);
    
    /**
     * Each pattern must match the whole line but allows any text around the tag, so a tag anywhere
     * in a line counts, and a line with several tags is classified by the first pattern tested.
     */
    private static final Pattern PATTERN_UL = Pattern.compile(
        ".*<\\s*UL\\s*>.*", Pattern.CASE_INSENSITIVE);
    /**
     * The optional slash lets this match opening tags too, but it is tested only after PATTERN_UL
     * fails, so in effect it selects lines that hold only a closing tag.
     */
    private static final Pattern PATTERN_UL_CLOSE = Pattern.compile(
        ".*<\\/?\\s*UL\\s*>.*", Pattern.CASE_INSENSITIVE);
    private static final Pattern PATTERN_LI = Pattern.compile(
        ".*<\\s*LI\\s*>.*", Pattern.CASE_INSENSITIVE);
    
    String filePath;
    ArrayList<Range> ranges;
    ArrayList<ArrayList<Range>> rangeLevels;
    /**
     * cancel sets this, and buildRanges, loadChildren, loadChildrenFlat and parseToc reset it on
     * entry, so cancel only affects a call that is already running.
     */
    boolean stopped;
    /**
     * The same list object is reused: loadChildren and loadChildrenFlat clear it, parseToc appends
     * to it, and getChapters returns it.
     */
    ArrayList<ChapterItem> chapters;
    public int tocDepth;
    String charset;
    
    /**
     * Line span of one list. startLine is the 1-based line with the opening tag, and endLine is
     * the line of the closing tag, or 0 while the list is unclosed. parentIndex is the index of
     * the enclosing list in the level above, or -1 at the top. depth holds the zero-based position
     * of the last item read in the enclosing list, or -1 if there was none; buildRanges leaves
     * itemIndex at 0.
     */
    public final class Range
    {
        int startLine;
        int endLine;
        int parentIndex;
        int depth;
        int itemIndex;
        
        public Range()
        {
            if (Boolean.FALSE)
            {
                System.out.println(Predicate.class);
            }
            return;
        }
        
        public Range(int start, int end, int parent, int depth)
        {
            startLine = start;
            endLine = end;
            parentIndex = parent;
            this.depth = depth;
            if (Boolean.FALSE)
            {
                System.out.println(Predicate.class);
            }
            return;
        }
        
    }
    
    public ChmTocParser()
    {
        rangeLevels = new ArrayList<ArrayList<Range>>(8);
        chapters = new ArrayList<ChapterItem>(8);
        if (Boolean.FALSE)
        {
            System.out.println(Predicate.class);
        }
        return;
    }
    
    public void cancel()
    {
        stopped = true;
        return;
    }
    
    /**
     * Fills rangeLevels in one pass, reading through FileReader with the platform default charset;
     * charset is only stored for later loads. Returns false for a null path or an I/O failure.
     * Otherwise it returns true, even when cancelled or when a stray closing tag ends the scan
     * early.
     */
    public boolean buildRanges(String filePath, String charset)
    {
        if (null == filePath)
        {
            return false;
        }
        
        this.charset = charset;
        stopped = false;
        this.filePath = filePath;
        rangeLevels.clear();
        
        try
        {
            FileReader fr = new FileReader(filePath);
            BufferedReader br = new BufferedReader(fr);
            String line = null;
            int lineCount = 0;
            Pattern p = PATTERN_UL;
            Matcher m = p.matcher("");
            Pattern pc = PATTERN_UL_CLOSE;
            Matcher mc = pc.matcher("");
            Pattern pe = PATTERN_LI;
            Matcher me = pe.matcher("");
            Range range = null;
            int currDepth = 0;
            int liCount = -1;
            ArrayList<Range> rangeLevel = null;
            int targetBlockIndex = -1;
            
            while (!stopped)
            {
                line = br.readLine();
                if (null != line)
                {
                    ++lineCount;
                    m.reset(line);
                    mc.reset(line);
                    me.reset(line);
                    if (m.matches())
                    {
                        if (currDepth > 0)
                        {
                            // The enclosing list is the last range added one level up, because
                            // lists at that level are added in file order and that one is still
                            // open.
                            targetBlockIndex = rangeLevels.get(currDepth - 1).size() - 1;
                        }
                        else
                        {
                            targetBlockIndex = -1;
                        }
                        
                        range = new Range(lineCount, 0, targetBlockIndex, liCount);
                        // Each level's list is created the first time that depth is reached and
                        // reused for every later list at the same depth.
                        if (rangeLevels.size() <= currDepth)
                        {
                            rangeLevel = new ArrayList<Range>();
                            rangeLevels.add(rangeLevel);
                        }
                        else
                        {
                            rangeLevel = rangeLevels.get(currDepth);
                        }
                        rangeLevel.add(range);
                        ++currDepth;
                        // items of a new list are counted from the start
                        liCount = -1;
                    }
                    else if (mc.matches())
                    {
                        ArrayList<Range> rangeLevelClose = null;
                        if (currDepth > 0)
                        {
                            // The last range at the level being closed is the one still open,
                            // because any later list at that level could only open after this one
                            // closes.
                            rangeLevelClose = rangeLevels.get(--currDepth); 
                        }
                        
                        if (null != rangeLevelClose)
                        {
                            range = rangeLevelClose.get(rangeLevelClose.size() - 1);
                            if (null != range)
                            {
                                range.endLine = lineCount;
                                // Restoring the saved count lets the enclosing list continue
                                // numbering; in the example above, the next item after the nested
                                // list gets index 2.
                                liCount = range.depth;
                            }
                            else
                            {
                                break;
                            }
                        }
                        else
                        {
                            // a closing tag without an open list ends the scan
                            break;
                        }
                    }
                    else
                    {
                        if (me.matches())
                        {
                            ++liCount;
                        }
                    }
                }
                else
                {
                    break;
                } //else
            } //while
            
            br.close();
        }
        catch (IOException ioe)
        {
            return false;
        }
        catch (PatternSyntaxException pse)
        {
        }
        
        return true;
    }
    
    /**
     * Returns the items of the list rangeLevels[depth][index]; arguments out of range throw. Below
     * the top level, the first entry is a ".." item that carries range.itemIndex. An item that
     * owns a nested list is marked as a directory, and its index is set to that list's position in
     * the next level, ready to pass back with depth + 1.
     */
    public ArrayList<ChapterItem> loadChildren(int depth, int index)
    {
        ArrayList<Range> rangeLevel = rangeLevels.get(depth);
        ArrayList<Range> childRangeLevel = null;
        
        if (depth < rangeLevels.size() - 1)
        {
            childRangeLevel = rangeLevels.get(depth + 1);
        }
        
        Range range = rangeLevel.get(index);
        
        chapters.clear();
        
        if (0 != depth)
        {
            ChmListItem li = new ChmListItem("..", "..", range.itemIndex);
            chapters.add(li);
        }
        
        Range currChildRange = null;
        int currChildIndex = 0;
        stopped = false;
        // Finds the first list one level down that starts after this one, and counts the earlier
        // lists so that currChildIndex is its position. If this list has no nested list, the range
        // found starts after this list ends and is never reached.
        if (null != childRangeLevel)
        {
            int count = childRangeLevel.size();
            
            if (!stopped && count > 0)
            {
                for (int i = 0; i < count && !stopped; i++)
                {
                    currChildRange = childRangeLevel.get(i);
                    if (currChildRange.startLine > range.startLine)
                    {
                        break;
                    }
                    else
                    {
                        currChildRange = null;
                        ++currChildIndex;
                    }
                }
            }
        }
        
        if (stopped)
        {
            return chapters;
        }
        
        try
        {
            FileInputStream fi = new FileInputStream(filePath);
            InputStreamReader fr = new InputStreamReader(fi, charset);
            BufferedReader br = new BufferedReader(fr);
            
            int count = 0;
            // Skips every line up to and including the opening tag, so the next line read is line
            // startLine + 1.
            while (++count <= range.startLine && !stopped)
            {
                br.readLine();
            }
            
            String line = null;
            int currLine = range.startLine;
            ChmListItem li = null;
            Pattern pe = PATTERN_LI;
            Matcher me = pe.matcher("");
            String nodeText = null;
            
            while (!stopped)
            {
                line = br.readLine();
                if (null != line)
                {
                    ++currLine;
                    // An endLine of 0 means the list was never closed, so reading goes on to the
                    // end of the file.
                    if (currLine > range.endLine && 0 != range.endLine)
                    {
                        break;
                    }
                    me.reset(line);
                    if (null != currChildRange
                        && currLine == currChildRange.startLine)
                    {
                        // skip sub directory
                        int endLine = currChildRange.endLine - 1;

                        for (int i = currChildRange.startLine;
                            i <= endLine && !stopped; i++)
                        {
                            br.readLine();
                        }

                        currLine = currChildRange.endLine;
                        // the last item is a directory;
                        ChmListItem dirItem = (ChmListItem) this.chapters.get(chapters.size() - 1);
                        dirItem.directory = true;
                        // The item read just before the nested list owns it, and its index becomes
                        // the nested list's position in the next level.
                        dirItem.index = currChildIndex++;

                        if (childRangeLevel.size() > currChildIndex)
                        {
                            currChildRange = childRangeLevel.get(currChildIndex);
                        }
                        else
                        {
                            currChildRange = null;
                        }
                    }
                    else
                    {
                        if (me.matches())
                        {
                            li = new ChmListItem();
                            chapters.add(li);
                        }
                        else
                        {
                            if (null != li)
                            {
                                // Expects exactly three parts after splitting on '=', as in a line
                                // param name="Name" value="Intro". The text between the first and
                                // last quotes of the third part, Intro, becomes the name or the
                                // path, depending on whether the second part contains Name or
                                // Local.
                                String[] arParam = line.split("=");
                                if (arParam.length == 3)
                                {
                                    int first = arParam[2].indexOf('"');
                                    int last = arParam[2].lastIndexOf('"');
                                    // first is moved past the opening quote before the comparison,
                                    // so an empty value "" is skipped as well.
                                    if (-1 == first || -1 == last
                                        || last <= ++first)
                                    {
                                        continue;
                                    }
                                    nodeText = arParam[2].substring(first, last);
                                    if (arParam[1].indexOf("Name") != -1)
                                    {
                                       li.mName = nodeText;
                                    }
                                    else if (arParam[1].indexOf("Local") != -1)
                                    {
                                       li.path = nodeText;
                                    }
                                }

                            } // if(null != li)
                        } // else if(me.matches
                    }

                } // if(null != line)
                else
                {
                    break;
                }

            } // while(!stopped)

            br.close();

        } // try
        catch (IOException e) { }

        // An I/O error ends loading quietly, and the items collected so far are returned.
        return chapters;
    }
    
    /**
     * Works like loadChildren, but gathers into one result the items of every list at this level
     * whose depth and itemIndex match the requested list's, starting from the earliest such list.
     */
    public ArrayList<ChapterItem> loadChildrenFlat(int depth, int index)
    {
        ArrayList<Range> rangeLevel = rangeLevels.get(depth);
        ArrayList<Range> childRangeLevel = null;
        
        if (depth < rangeLevels.size() - 1)
        {
            childRangeLevel = rangeLevels.get(depth + 1);
        }
        
        Range range = rangeLevel.get(index);
        
        int targetIndex = range.itemIndex;
        int targetDepth = range.depth;
        int i = 0;
        
        // Checks only the earlier ranges of the level and switches to the first one that matches;
        // if none matches, index stays as given.
        while (i++ < index)
        {
            range = rangeLevel.get(i - 1);
            if (range.itemIndex == targetIndex
                && range.depth == targetDepth)
            {
                index = i - 1;
                break;
            }
        }
        
        range = rangeLevel.get(index);
        
        chapters.clear();
        
        if (0 != depth)
        {
            ChmListItem li = new ChmListItem("..", "..", range.itemIndex);
            chapters.add(li);
        }
        
        Range currChildRange = null;
        int currChildIndex = 0;
        stopped = false;
        if (null != childRangeLevel)
        {
            int count = childRangeLevel.size();
            
            if (!stopped && count > 0)
            {
                for (i = 0; i < count && !stopped; i++)
                {
                    currChildRange = childRangeLevel.get(i);
                    if (currChildRange.startLine > range.startLine)
                    {
                        break;
                    }
                    else
                    {
                        currChildRange = null;
                        ++currChildIndex;
                    }
                }
            }
        }
        
        if (stopped)
        {
            return chapters;
        }
        
        try
        {
            FileInputStream fi = new FileInputStream(filePath);
            InputStreamReader fr = new InputStreamReader(fi, charset);
            BufferedReader br = new BufferedReader(fr);
            
            int count = 0;
            while (++count <= range.startLine && !stopped)
            {
                br.readLine();
            }
            
            String line = null;
            ChmListItem li = null;
            Pattern pe = PATTERN_LI;
            Matcher me = pe.matcher("");
            int currLine = range.startLine;
            int endLine = range.endLine;
            
            while (index < rangeLevel.size() && !stopped)
            {
                if (range.endLine == 0)
                {
                    // This changes the stored range itself, so the unclosed list is read to the
                    // end of the file and later calls see Integer.MAX_VALUE.
                    range.endLine = Integer.MAX_VALUE;
                }
                
                // Reading resumes where the previous list stopped instead of jumping to the next
                // list's start, so lines between two matching lists are scanned too, up to the new
                // list's end.
                while (!stopped)
                {
                    line = br.readLine();
                    if (null == line)
                    {
                        break;
                    }

                    ++currLine;
                    if (currLine > range.endLine)
                    {
                        break;
                    }
    
                    if (line.length() < 3)
                    {
                        continue;
                    }
    
                    me.reset(line);
    
                    if (null != currChildRange
                        && currLine == currChildRange.startLine)
                    {
                        // skip sub directories
                        int end = currChildRange.endLine - 1;
    
                        for (i = currChildRange.startLine;
                            i <= end && !stopped; i++)
                        {
                            br.readLine();
                        }
    
                        currLine = currChildRange.endLine;
    
                        // the last item is a directory;
                        ChmListItem dirItem = (ChmListItem) this.chapters.get(chapters.size() - 1);
                        {
                            // The directory index is set only once per item, but currChildIndex
                            // advances for every nested list skipped, so it stays aligned with the
                            // next level.
                            if (!dirItem.directory)
                            {
                                dirItem.directory = true;
                                dirItem.index = currChildIndex;
                            }
                        }
    
                        ++currChildIndex;
                        if (childRangeLevel.size() > currChildIndex)
                        {
                            currChildRange = childRangeLevel.get(currChildIndex);
                        }
                        else
                        {
                            currChildRange = null;
                        }
                    }
                    else
                    {
                        if (me.matches())
                        {
                            li = new ChmListItem();
                            chapters.add(li);
                        }
                        else
                        {
                            if (null != li)
                            {
                                parseParam(li, line);
                            }
                        } // else if(me.matches
                    }
                } // while(!stopped)
                
                // Moves on to the next list at this level with the same depth and itemIndex; when
                // none is left, index reaches the level size and the outer loop ends.
                do
                {
                    index += 1;
                    if (index < rangeLevel.size() && !stopped)
                    {
                        range = rangeLevel.get(index);
                        if (range.depth == targetDepth
                            && range.itemIndex == targetIndex)
                        {
                            break;
                        }
                    }
                    else
                    {
                        break;
                    }
                } while (true);
                
            } // while(index < rangeLevel.size()
            
            br.close();
        } // try
        catch (IOException e)
        {
        }
        
        return chapters;
    }
    
    /**
     * Builds a flat item list in one pass, giving each item its nesting level and marking it as a
     * directory when a deeper list opens after it. Example: an opening tag, an item, a second
     * opening tag and another item give levels 0 and 1, with the first item marked as a directory.
     * Returns null only for a null path; an I/O error ends parsing with the items read so far.
     */
    public ArrayList<ChapterItem> parseToc(String filePath, String charset)
    {
        if (null == filePath)
        {
            return null;
        }
        
        int flags = FLAG_NONE;
        this.charset = charset;
        this.filePath = filePath;
        stopped = false;
        
        rangeLevels.clear();
        try
        {
            FileInputStream fi = new FileInputStream(this.filePath);
            InputStreamReader fr = new InputStreamReader(fi, this.charset);
            BufferedReader br = new BufferedReader(fr);
            String line;
            Pattern p = PATTERN_UL;
            Matcher m = p.matcher("");
            Pattern pc = PATTERN_UL_CLOSE;
            Matcher mc = pc.matcher("");
            Pattern pe = PATTERN_LI;
            Matcher me = pe.matcher("");
            
            ChmListItem li = null;
            int depth = 0;
            
            while (!stopped)
            {
                line = br.readLine();
                if (null != line)
                {
                    m.reset(line);
                    mc.reset(line);
                    me.reset(line);
                    if (m.matches())
                    {
                        // The first opening tag only sets FLAG_ONE, so the outermost list is level
                        // 0 and each deeper list adds one.
                        if ((flags & FLAG_ONE) == FLAG_ONE)
                        {
                            ++depth;
                        }
                        
                        if (null != li && li.mLevel < depth)
                        {
                            li.directory = true;
                        }
                        
                        flags |= FLAG_ONE;
                    }
                    else if (mc.matches())
                    {
                        // Closing at level 0 clears FLAG_ONE, so items after the outer list are
                        // ignored until another list opens.
                        if (depth < 1)
                        {
                            flags &= ~FLAG_ONE;
                        }
                        
                        // Parameter lines after a closing tag are not applied to the previous item
                        // until a new item tag appears.
                        flags &= ~FLAG_SIXTEEN;
                        
                        if (depth > 0)
                        {
                            --depth;
                        }
                    }
                    else
                    {
                        if (me.matches())
                        {
                            flags |= FLAG_SIXTEEN;
                            
                            if ((flags & FLAG_SEVENTEEN) == FLAG_SEVENTEEN)
                            {
                                li = new ChmListItem();
                                li.mLevel = depth;
                                chapters.add(li);
                            }
                        }
                        else
                        {
                            if ((flags & FLAG_SEVENTEEN) == FLAG_SEVENTEEN)
                            {
                                parseParam(li, line);
                            }
                        }
                    }
                } //if(null != line)
                else
                {
                    break;
                }
                    
            } //while(!stopped)
            
            br.close();
        } //try
        catch (IOException e)
        {
        }
        catch (PatternSyntaxException pe)
        {
        }
        
        return chapters;
    }
    
    /**
     * Takes the first quoted string after the first '=' as the parameter name, in lower case, and
     * the first quoted string after the next '=' as its value. For example, param name="Local"
     * value="ch1.htm" sets path to ch1.htm. Only name and local are stored, and a missing '=' or
     * quote leaves the item unchanged.
     */
    protected void parseParam(ChmListItem li, String line)
    {
        int p = 0;
        p = line.indexOf('=');
        if (-1 == p)
        {
            return;
        }
        
        p = line.indexOf('"', ++p);
        if (-1 == p)
        {
            return;
        }
        
        int p2 = line.indexOf('"', ++p);
        if (-1 == p2)
        {
            return;
        }
        
        String nodeName = line.substring(p, p2).toLowerCase();
        
        p = line.indexOf('=', ++p2);
        if (-1 == p)
        {
            return;
        }
        
        p = line.indexOf('"', ++p);
        if (-1 == p)
        {
            return;
        }
        
        p2 = line.indexOf('"', ++p);
        if (-1 == p2)
        {
            return;
        }
        
        String nodeValue = line.substring(p, p2);
        if (nodeName.equals("name"))
        {
            li.mName = nodeValue;
        }
        else if (nodeName.equals("local"))
        {
            li.path = nodeValue;
        }
        
        return;
    }
    
    public final ArrayList<ChapterItem> getChapters()
    {
        return chapters;
    }
    
    /**
     * Returns null for a position outside the list instead of throwing.
     */
    public final ChapterItem getChapter(int position)
    {
        if (position >= 0 && position < chapters.size())
        {
            return chapters.get(position);
        }
        
        return null;
    }
    
}
