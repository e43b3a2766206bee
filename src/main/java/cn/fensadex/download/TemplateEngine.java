/*
 * Turns a template id and a JSON string into rendered text. render() loads the template text
 * through the Extension loader, parses it into a tree of TemplateNode objects and asks the root to
 * render against the parsed JSONObject. parseTemplate walks the text once, keeping a current
 * container that opening tags descend into and closing tags leave; plain text between tags becomes
 * TextBlock children. parseAttributes reads tag attributes. parseExpression turns expression text
 * into Value trees of literals, names, left-to-right operators and | filter calls.
 */
package cn.fensadex.download;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONObject;

public class TemplateEngine
{
    /**
     * render() reads cache only while this is true; while it is false, each render loads and
     * parses the template again.
     */
    private boolean caching = false;
    /**
     * Supplies template text by id through loadTemplate; until setLoader is called, render returns
     * null.
     */
    private Extension loader;
    /**
     * Maps a template id to its parsed root node. A tree is stored after each successful parse,
     * replacing any earlier entry for that id.
     */
    private final HashMap cache = new HashMap();

    /**
     * Reads name=value attributes from pos up to the closing '>' into attributes, which is cleared
     * first, and returns the index just past that '>'. Values may be bare or in single or double
     * quotes, which are stripped. Example: ` a="x" b='y'/>` stores a=x, b=y and _CLOSED=1. Input
     * with no closing '>' runs past the array, and the exception reaches render's catch.
     */
    private int parseAttributes(char s[], int pos, HashMap attributes)
    {
        attributes.clear();

        while(s[pos] != '>')
        {
            // pos moves onto the '>' and the loop ends, so the _CLOSED test below looks at the '/'
            // or '?' before it.
            if((s[pos] == '/' || s[pos] == '?') && s[pos + 1] == '>')
            {
                ++pos;
                break;
            }

            // Skip leading space

            while(pos < s.length && s[pos] <= 32)
            {
                ++pos;
            }

            // Name
            int p1 = pos;

            // A name ends at whitespace, '=' or '>'; a name with no '=' is read but never stored.
            while(s[p1] > 32 && s[p1] != '=' && s[p1] != '>')
            {
                ++p1;
            }

            String name = String.valueOf(s, pos, p1 - pos);

            pos = p1;

            if(s[pos] == '=')
            {
                // name="value"

                // Skip leading space

                ++pos;
                while(pos < s.length && s[pos] <= 32)
                {
                    ++pos;
                }

                // A quoted value runs to the next quote of the same kind, so the other kind may
                // appear inside it; pos then steps past the opening quote.
                if(s[pos] == '"' || s[pos] == '\'')
                {
                    // Wait for end quote

                    p1 = pos + 1;
                    while(s[p1] != s[pos])
                    {
                        ++p1;
                    }

                    ++pos;
                }
                else
                {
                    // No quotes

                    p1 = pos;
                    // A bare value stops only at whitespace or '>', so in b=y/> the '/' joins the
                    // value, giving "y/", and _CLOSED is still set.
                    while(s[p1] > 32 && s[p1] != '>')
                    {
                        ++p1;
                    }
                }

                String value = String.valueOf(s, pos, p1 - pos);

                attributes.put(name, value);

                // Skips the closing quote or the one space after an unquoted value; a '>' stays
                // to end the tag.
                pos = s[p1] == '>' ? p1 : p1 + 1; // postfix space
            }
            else
            {
                // Boolean parameter
                pos = p1;
            }
        }

        if(s[pos - 1] == '/')
        {
            attributes.put("_CLOSED", "1");
        }

        return pos + 1;
    }

    /**
     * Returns the root GroupBlock, or an empty TextBlock for null or empty text. It returns null
     * when the structure is rejected: a closing tag whose open node has the wrong getType(), a
     * self-closed if, unless or loop, or an else or elseif outside a type-5 node or refused by
     * linkCondition. Containers still open at the end are accepted, and trailing text goes into
     * the innermost one.
     */
    private TemplateNode parseTemplate(String s)
    {
        if(s == null || s.length() < 1)
        {
            return new TextBlock(this);
        }

        boolean closed = false;
        int end = 0;
        // Index of the first character not yet emitted; the text from here up to the next tag
        // becomes a TextBlock.
        int lineCol = 0;
        int tagEnd = 0;
        int i = 0;
        // Start index of the tag found in the current pass, or -1 when the scan reaches the end.
        // Any exit from the main loop with it still set returns null.
        int j = -1;
        char c = 0;
        GroupBlock ret = new GroupBlock(this);
        TemplateNode current = ret;
        HashMap attributes = new HashMap();
        char sz[] = s.toCharArray();
        end = sz.length;

        // One tag per pass: find it from lineCol, emit the text before it, then add a node, open a
        // container or close one, and move lineCol past the tag.
        while(current != null)
        {
            closed = false;
            j = -1;
            attributes.clear();

            // Find the next {name} or <tpl:...> tag
            i = lineCol;
            while(i < end)
            {
                c = sz[i];
                // Only <tpl:name ...> and </tpl:name> count as tags, so any other '<' stays in the
                // text. The length test keeps the prefix check inside the array.
                if(c == '<')
                {
                    int pos1 = i + 1;
                    if(pos1 < end && sz[pos1] == '/')
                    {
                        pos1 = pos1 + 1;
                    }
                    if(pos1 + 3 >= end || sz[pos1 + 3] != ':' || sz[pos1] != 't' || sz[pos1 + 1] != 'p')
                    {
                        ++i;
                        continue;
                    }
                    if(sz[pos1 + 2] != 'l')
                    {
                        ++i;
                        continue;
                    }
                    pos1 = pos1 + 4;
                    // The tag name runs to whitespace or '>'. For <tpl:var/> the scan stops on '>'
                    // with '/' before it, so tagEnd excludes the '/', the name is var and closed
                    // is set.
                    while(sz[pos1] > ' ' && sz[pos1] != '>')
                    {
                        ++pos1;
                    }
                    if(sz[pos1] == '>')
                    {
                        if(sz[pos1 - 1] == '/')
                        {
                            tagEnd = pos1 - 1;
                            closed = true;
                        }
                        else
                        {
                            tagEnd = pos1;
                        }
                        pos1 = pos1 + 1;
                    }
                    else
                    {
                        // A space after the name means attributes follow; parseAttributes returns
                        // the index past '>', and a trailing '/>' marks the tag self-closed.
                        int pos2 = pos1;
                        while(pos2 < sz.length && sz[pos2] <= ' ')
                        {
                            ++pos2;
                        }
                        int next = parseAttributes(sz, pos2, attributes);
                        closed = attributes.containsKey("_CLOSED");
                        tagEnd = pos1;
                        pos1 = next;
                    }
                    j = i;
                    i = pos1;
                    break;
                }
                // A {placeholder} is accepted only when it is non-empty and reaches '}' without
                // meeting whitespace, ':', ';', '(' or ')' outside quotes. Its whole inner text
                // becomes the name attribute. So {price|round} becomes a node, while {color:red}
                // stops at ':' and stays literal text.
                if(c == '{')
                {
                    int sign = 0;
                    int pos1 = i + 1;
                    while(sz[pos1] != 0 && sz[pos1] != '}')
                    {
                        if(sz[pos1] == '\'')
                        {
                            sign ^= 1;
                            ++pos1;
                        }
                        else if(sz[pos1] == '"')
                        {
                            sign ^= 2;
                            ++pos1;
                        }
                        else if(sign != 0 || sz[pos1] > 32 && sz[pos1] != ':' && sz[pos1] != ';' && sz[pos1] != '(' && sz[pos1] != ')')
                        {
                            ++pos1;
                        }
                        else
                        {
                            break;
                        }
                    }
                    closed = true;
                    if(sz[pos1] == '}' && pos1 != i + 1)
                    {
                        attributes.put("name", s.substring(i + 1, pos1));
                        j = i;
                        tagEnd = pos1;
                        i = pos1 + 1;
                        break;
                    }
                }
                ++i;
            }

            if(j == -1)
            {
                // No more tags
                break;
            }

            // Text between the previous tag and this one is copied unchanged into a TextBlock
            // under the open container.
            if(j != lineCol)
            {
                TextBlock text = new TextBlock(this);
                text.setText(s.substring(lineCol, j));
                current.addChild(text);
            }

            TemplateNode node;
            int pos1 = j + 1;
            if(sz[j] == '{')
            {
                node = new ObjectNode(this);
            }
            else if(sz[pos1] == '/')
            {
                // Closing tag
                if(sz[pos1 + 1] != 't' || sz[pos1 + 2] != 'p' || sz[pos1 + 3] != 'l')
                {
                    lineCol = i;
                    continue;
                }
                if(sz[pos1 + 4] != ':')
                {
                    lineCol = i;
                    continue;
                }
                // The closing name lies between "</tpl:" and tagEnd. Closing if or unless needs
                // the open node's getType() to be 5; loop needs 6, var 2 and navigate 7. Each then
                // moves current to its parent. A closing tag with any other name is dropped from
                // the output.
                String tag = s.substring(pos1 + 5, tagEnd);
                int type = current.getType();
                if(tag.equals("if"))
                {
                    if(type != 5)
                    {
                        break;
                    }
                    current = current.getParent();
                }
                else if(tag.equals("unless"))
                {
                    if(type != 5)
                    {
                        break;
                    }
                    current = current.getParent();
                }
                else if(tag.equals("loop"))
                {
                    if(type != 6)
                    {
                        break;
                    }
                    current = current.getParent();
                }
                else if(tag.equals("var"))
                {
                    if(type != 2)
                    {
                        break;
                    }
                    current = current.getParent();
                }
                else if(tag.equals("navigate"))
                {
                    if(type != 7)
                    {
                        break;
                    }
                    current = current.getParent();
                }
                lineCol = i;
                continue;
            }
            else
            {
                if(sz[pos1] != 't' || sz[pos1 + 1] != 'p' || sz[pos1 + 2] != 'l')
                {
                    lineCol = i;
                    continue;
                }
                if(sz[pos1 + 3] != ':')
                {
                    lineCol = i;
                    continue;
                }
                String tag = s.substring(pos1 + 4, tagEnd);
                // A self-closed var stays a plain ObjectNode; an open one has becomeArray called
                // on it.
                if(tag.equals("var"))
                {
                    node = new ObjectNode(this);
                    if(!closed)
                    {
                        ((ObjectNode)node).becomeArray();
                    }
                }
                else if(tag.equals("include"))
                {
                    node = new VariableBlock(this);
                }
                else if(tag.equals("if"))
                {
                    if(closed)
                    {
                        break;
                    }
                    node = new ConditionBlock(this);
                }
                else if(tag.equals("unless"))
                {
                    if(closed)
                    {
                        break;
                    }
                    node = new ElseBlock(this);
                }
                else if(tag.equals("loop"))
                {
                    if(closed)
                    {
                        break;
                    }
                    node = new LoopBlock(this);
                }
                else if(tag.equals("navigate"))
                {
                    // Unlike if, unless and loop, a self-closed navigate is dropped without
                    // failing the parse.
                    if(closed)
                    {
                        lineCol = i;
                        continue;
                    }
                    node = new NavigationBlock(this);
                }
                else if(tag.equals("else"))
                {
                    if(current.getType() != 5)
                    {
                        break;
                    }
                    ConditionBlock cb = (ConditionBlock)current;
                    ElseNode ele = new ElseNode(this);
                    if(!cb.linkCondition(ele))
                    {
                        break;
                    }
                    current = current.getParent();
                    node = ele;
                }
                else if(tag.equals("elseif"))
                {
                    if(current.getType() != 5)
                    {
                        break;
                    }
                    ConditionBlock cb = (ConditionBlock)current;
                    ElseIfNode eif = new ElseIfNode(this);
                    if(!cb.linkCondition(eif))
                    {
                        break;
                    }
                    current = current.getParent();
                    node = eif;
                }
                else
                {
                    lineCol = i;
                    continue;
                }
            }
            // A node whose configure rejects the attributes is left out, but its tag is still
            // consumed. A container becomes current so that the content after it nests inside.
            if(node.configure(attributes))
            {
                current.addChild(node);
                if(node.isContainer())
                {
                    current = node;
                }
            }
            lineCol = i;
        }
        // Normal end: no tag remained, so any text after the last tag is appended to the innermost
        // open node.
        if(j < 0)
        {
            if(lineCol < sz.length)
            {
                TextBlock tail = new TextBlock(this);
                tail.setText(s.substring(lineCol));
                current.addChild(tail);
            }
            return ret;
        }
        return null;
    }

    /**
     * Turns expression text into a Value: null gives null and empty text an empty Value. Numbers
     * and true and false come next, then, with singleToken, a quoted string or name. Otherwise the
     * text is split at + - * % & | , ; outside quotes and built into operator and filter
     * functions, applied strictly left to right.
     */
    protected Value parseExpression(String text, boolean singleToken)
    {
        Value ret = null;

        if(text == null)
        {
            return null;
        }

        if(text.length() < 1)
        {
            return new Value();
        }

        Function func = null;

        // The pattern also accepts ".5" and integers beyond int range; integers pass through long,
        // so 3000000000 becomes -1294967296.
        if(text.matches("[+-]?\\d*(\\.\\d+)?"))
        {
            // numeric literal

            if(text.indexOf('.') >= 0)
            {
                ret = new Value(Double.parseDouble(text));
            }
            else
            {
                long l = Long.parseLong(text);
                ret = new Value((int)l);
            }
            return ret;
        }

        if(text.equals("true"))
        {
            return new Value(true);
        }
        
        if(text.equals("false"))
        {
            return new Value(false);
        }
        
        // A leading quote marks a string: it is removed, as is a matching closing quote, so 'ab'
        // gives ab and 'ab gives ab too. Any other token becomes a Value of the text, promoted to
        // a variant unless it contains '/'.
        if(singleToken)
        {
            // Single token: quoted string or variable name
        	
            char c = text.charAt(0);
            if(c == '"' || c == '\'')
            {
                int len = text.length();
                
                if(text.charAt(len - 1) == c)
                    --len;
                
                return new Value(text.substring(1, len));
            }
            
            ret = new Value(text);
            if (text.indexOf('/') < 0)
            {
                ret.promoteToVariant();
            }
            
            return ret;
        }

        Value current = null;
        StringBuilder sb = new StringBuilder(32);
        char s[] = text.toCharArray();
        char blank = 0; // quote state: 1 inside "...", 2 inside '...'
        boolean escaped = false;
        char op1 = 0; // pending operator
        int ch;

        // The loop runs one step past the end with a made-up ';' so the last token is flushed like
        // any other.
        for(int i = 0; i <= s.length; ++i)
        {
            if(i < s.length)
            {
                ch = s[i];
            }
            else
            {
                ch = ';';
            }

            // Quotes are kept in the token. A double quote toggles bit 1 of blank unless it is
            // escaped or inside single quotes; single quotes mirror this with bit 2.
            if(ch == '"')
            {
                sb.append((char)ch);

                if(escaped)
                {
                    // ...\"...;

                    escaped = false;
                }
                else if((blank & 2) != 0)
                {
                    // '...";...'

                    continue;
                }
                else if(blank == 0)
                {
                    blank |= 1;
                }
                else
                {
                    blank ^= 1;
                }

                continue;
            }
            else if(ch == '\'')
            {
                sb.append((char)ch);

                if(escaped)
                {
                    // ...\';...
                    
                    escaped = false;
                }
                else if((blank & 1) != 0)
                {
                    // "...';..."
                    
                    continue;
                }
                else if(blank == 0)
                {
                    blank |= 2;
                }
                else
                {
                    blank ^= 2;
                }
                
                continue;
            }
            else if(ch == '\\')
            {
                // A backslash is kept and makes the next quote literal; two backslashes in a row
                // cancel each other.
                sb.append((char)ch);

                escaped = !escaped;

                continue;
            }

            if(blank != 0)
            {
                sb.append((char)ch);
            }
            else if("+-*%&|,;".indexOf(ch) < 0)
            {
                sb.append((char)ch);
            }
            else
            {
                // A delimiter outside quotes ends the token in sb, which is then used according to
                // the operator before it. There is no precedence: a+b*c becomes
                // MultiplyOperator(PlusOperator(a, b), c).
                if(op1 != 0)
                {
                    if(op1 == '|')
                    {
                        // After '|' the token is a filter name, matched case-insensitively;
                        // Locale.US keeps the lowercasing independent of the device locale.
                        String name = sb.toString();

                        name = name.toLowerCase(Locale.US);

                        if(name.equals("bytesize"))
                        {
                            func = new FileSizeFunction(this);
                        }
                        else if(name.equals("ceil"))
                        {
                            func = new CeilFunction(this);
                        }
                        else if(name.equals("date2int"))
                        {
                            func = new DateStringFunction(this);
                        }
                        else if(name.equals("dateof"))
                        {
                            func = new TimestampDateFunction(this);
                        }
                        else if(name.equals("emptyif"))
                        {
                            func = new OrDefaultFunction(this);
                        }
                        else if(name.equals("equalif"))
                        {
                            func = new IfEqualFunction(this);
                        }
                        else if(name.equals("evenif"))
                        {
                            func = new ParityFunction(this);
                        }
                        else if(name.equals("first"))
                        {
                            func = new SelectIfOneFunction(this);
                        }
                        else if(name.equals("firstof"))
                        {
                            func = new ModEqualsOneFunction(this);
                        }
                        else if(name.equals("format"))
                        {
                            func = new FormatFunction(this);
                        }
                        else if(name.equals("hexof"))
                        {
                            func = new HexFormatFunction(this);
                        }
                        else if(name.equals("htmlencode"))
                        {
                            func = new HtmlEscapeFunction(this);
                        }
                        else if(name.equals("iif"))
                        {
                            func = new IfBooleanFunction(this);
                        }
                        else if(name.equals("incof"))
                        {
                            func = new AddFunction(this);
                        }
                        else if(name.equals("int2date"))
                        {
                            func = new IntDateFunction(this);
                        }
                        else if(name.equals("intval"))
                        {
                            func = new IntFunction(this);
                        }
                        else if(name.equals("lastof"))
                        {
                            func = new ModZeroFunction(this);
                        }
                        else if(name.equals("later"))
                        {
                            func = new GreaterThanOneFunction(this);
                        }
                        else if(name.equals("laterof"))
                        {
                            func = new ModNotOneFunction(this);
                        }
                        else if(name.equals("left"))
                        {
                            func = new SubstringFunction(this);
                        }
                        else if(name.equals("lessif"))
                        {
                            func = new MinFunction(this);
                        }
                        else if(name.equals("longdate"))
                        {
                            func = new LongDateFilter(this);
                        }
                        else if(name.equals("lowercase"))
                        {
                            func = new LowerCaseFilter(this);
                        }
                        else if(name.equals("moreif"))
                        {
                            func = new MoreIfFilter(this);
                        }
                        else if(name.equals("nl2br"))
                        {
                            func = new Nl2BrFilter(this);
                        }
                        else if(name.equals("numberif"))
                        {
                            func = new NumberIfFilter(this);
                        }
                        else if(name.equals("oddif"))
                        {
                            func = new OddIfFilter(this);
                        }
                        else if(name.equals("right"))
                        {
                            func = new RightFilter(this);
                        }
                        else if(name.equals("round"))
                        {
                            func = new RoundFilter(this);
                        }
                        else if(name.equals("shortdate"))
                        {
                            func = new ShortDateFilter(this);
                        }
                        else if(name.equals("smartdate"))
                        {
                            func = new SmartDateFilter(this);
                        }
                        else if(name.equals("substr"))
                        {
                            func = new SubstrFilter(this);
                        }
                        else if(name.equals("timeof"))
                        {
                            func = new TimeOfFilter(this);
                        }
                        else if(name.equals("trimwidth"))
                        {
                            func = new TrimWidthFilter(this);
                        }
                        else if(name.equals("unless"))
                        {
                            func = new UnlessFilter(this);
                        }
                        else if(name.equals("uppercase"))
                        {
                            func = new UpperCaseFilter(this);
                        }
                        else if(name.equals("urlencode"))
                        {
                            func = new UrlEncodeFilter(this);
                        }
                        else if(name.equals("valueinc"))
                        {
                            func = new ValueIncFilter(this);
                        }
                        else if(name.equals("valueof"))
                        {
                            func = new ValueOfFilter(this);
                        }
                        else
                        {
                            // An unrecognised name gives a NamedFilter whose first argument is the
                            // name itself, not the value before '|'.
                            func = new NamedFilter(this);

                            ret = new Value(name);
                        }

                        // The value before '|' becomes the filter's first argument, so chained
                        // filters nest: x|a|b applies b to the result of a applied to x.
                        func.addArgument(ret);

                        ret = new Value(func);
                    }
                    else if(op1 == '+')
                    {
                        Function plusFunction = new PlusOperator(this);
                        plusFunction.addArgument(current);
                        plusFunction.addArgument(parseExpressionDefault(sb.toString()));
                        current = new Value(plusFunction);
                    }
                    else if(op1 == '-')
                    {
                        Function operatorFunction = new MinusOperator(this);
                        operatorFunction.addArgument(current);
                        operatorFunction.addArgument(parseExpressionDefault(sb.toString()));
                        current = new Value(operatorFunction);
                    }
                    else if(op1 == '*')
                    {
                        Function operatorFunction = new MultiplyOperator(this);
                        operatorFunction.addArgument(current);
                        operatorFunction.addArgument(parseExpressionDefault(sb.toString()));
                        current = new Value(operatorFunction);
                    }
                    else if(op1 == '%')
                    {
                        Function operatorFunction = new ModOperator(this);
                        operatorFunction.addArgument(current);
                        operatorFunction.addArgument(parseExpressionDefault(sb.toString()));
                        current = new Value(operatorFunction);
                    }
                    else if(op1 == '&')
                    {
                        Function operatorFunction = new BitAndFunction(this);
                        operatorFunction.addArgument(current);
                        operatorFunction.addArgument(parseExpressionDefault(sb.toString()));
                        current = new Value(operatorFunction);
                    }
                    if(op1 != '|')
                    {
                        // The operation takes its left operand's place: the filter's last
                        // argument, or the result.
                        if(func != null)
                            func.arguments.set(func.arguments.size() - 1, current);
                        else
                            ret = current;
                    }
                }
                else if(func != null)
                {
                    // After a filter, each further token is one more argument: x|left,3 builds
                    // SubstringFunction with arguments x and 3.
                    current = parseExpressionDefault(sb.toString());
                    func.addArgument(current);
                }
                else
                {
                    current = parseExpressionDefault(sb.toString());
                    ret = current;
                }

                // ',' only separates arguments. ';' is stored as the pending operator but matches
                // none, so text after an inner ';' is not parsed: a;b gives the value of a.
                if(ch == ',')
                {
                    op1 = 0;
                }
                else
                {
                    op1 = (char)ch;
                }

                sb = new StringBuilder(32);
            }
        }

        return ret;
    }

    /**
     * Parses one operand as a single token, so it never splits on operators.
     */
    protected Value parseExpressionDefault(String text)
    {
        return parseExpression(text, true);
    }

    /**
     * Must be called before render, which returns null while no loader is set.
     */
    protected void setLoader(Extension loader)
    {
        this.loader = loader;
    }

    /**
     * Returns the template rendered against the JSON text in value. It returns null when no loader
     * is set, when the template fails to parse, or on any exception, such as invalid JSON or a
     * failing loadTemplate.
     */
    public String render(String id, String value)
    {
        if(loader == null)
            return null;

        try
        {
            // The JSON is parsed before the template is looked up, so invalid JSON fails without
            // loading anything.
            JSONObject json = new JSONObject(value);
            TemplateNode tpl = null;

            if(caching && cache.containsKey(id))
            {
                tpl = (TemplateNode)cache.get(id);
            }
            else
            {
                // A null from loadTemplate parses to an empty TextBlock, which is cached and
                // rendered like any template.
                String data = loader.loadTemplate(id);
                tpl = parseTemplate(data);
                if(tpl != null)
                {
                    cache.put(id, tpl);
                }
                else
                {
                    return null;
                }
            }

            StringBuilder sb = new StringBuilder();

            tpl.render(json, sb);

            return sb.toString();
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }

        return null;
    }
}
