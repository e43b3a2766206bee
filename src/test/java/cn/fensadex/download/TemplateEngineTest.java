package cn.fensadex.download;

import static org.junit.Assert.assertEquals;

import cn.fensadex.landlord.AndroidApp;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import start.Host;
import start.WebEngine;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebEngine.class)
public class TemplateEngineTest {
    /** an engine whose templates are held in memory */
    static class Templates extends TemplateEngine implements Extension {
        /**
         * Template sources keyed by id; includes look names up here too, as the row entry in the
         * loop test shows.
         */
        final Map<String, String> texts = new HashMap<String, String>();

        Templates() {
            // Makes the engine ask this object for template text, so render finds whatever is
            // stored in texts.
            setLoader(this);
        }

        @Override
        public String loadTemplate(String id) {
            return texts.get(id);
        }

        /**
         * Each call overwrites id t, so a template from an earlier call is gone unless it was
         * stored under another id.
         */
        String renderText(String template, String json) {
            texts.put("t", template);
            return render("t", json);
        }
    }

    private final Templates engine = new Templates();

    @Test
    public void appRenderFillsATemplateFile() throws Exception {
        Host host = new Host();
        host.launch();
        host.settle();
        File file = AndroidApp.resolveFile("tpl/list.html", false);
        // Creates the template directory first, because Files.write does not create missing
        // parents.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), "<ul><tpl:loop name=\"items\"><li>{ROWID}. {name|uppercase}</li></tpl:loop></ul>".getBytes("utf-8"));
        String json = "{\"items\": [{\"name\": \"tea\"}, {\"name\": \"rice\"}]}";
        // The template path and the JSON each travel URL-encoded as one path segment; ROWID counts
        // from 1, and the answer ends in a newline the file does not contain.
        assertEquals("<ul><li>1. TEA</li><li>2. RICE</li></ul>\n",
                host.bridge("jself://app/0/render/" + URLEncoder.encode("tpl/list.html", "utf-8") + "/" + URLEncoder.encode(json, "utf-8")));
    }

    @Test
    public void plainTextAndTagsAroundPlaceholdersAreKept() {
        assertEquals("<p class=\"a\">x=1</p> tail", engine.renderText("<p class=\"a\">x={x}</p> tail", "{\"x\": 1}"));
        // A brace followed by a space, as in CSS, stays literal; only {x} is filled.
        assertEquals("a { color: red } 5", engine.renderText("a { color: red } {x}", "{\"x\": 5}"));
        assertEquals("[b]", engine.renderText("[<tpl:var name=\"v\"/>]", "{\"v\": \"b\"}"));
        // A newline and a trailing lone < are copied through unchanged.
        assertEquals("<p>Flat 4</p>\n<", engine.renderText("<p>{name}</p>\n<", "{\"name\": \"Flat 4\"}"));
    }

    @Test
    public void conditionsPickOneBranch() {
        // The branches are tried in order and the first whose name equals its value wins; else
        // takes the rest, as n=3 shows.
        String t = "<tpl:if name=\"n\" value=\"1\">one<tpl:elseif name=\"n\" value=\"2\">two<tpl:else>many</tpl:if>";
        assertEquals("one", engine.renderText(t, "{\"n\": 1}"));
        assertEquals("two", engine.renderText(t, "{\"n\": 2}"));
        assertEquals("many", engine.renderText(t, "{\"n\": 3}"));
        // With ok at 0 the unless body is rendered.
        assertEquals("no", engine.renderText("<tpl:unless name=\"ok\">no</tpl:unless>", "{\"ok\": 0}"));
        // The contain opcode compares against a quoted literal: abc holds 'b' but not 'z', so only
        // the first body appears.
        assertEquals("has", engine.renderText("<tpl:if name=\"s\" opcode=\"contain\" value=\"'b'\">has</tpl:if>"
                + "<tpl:if name=\"s\" opcode=\"contain\" value=\"'z'\">not</tpl:if>", "{\"s\": \"abc\"}"));
        // An else with no opening if makes render return null instead of text.
        assertEquals(null, engine.renderText("<tpl:else>x", "{}"));
    }

    @Test
    public void loopsCountRowsAndIncludeRendersNamedTemplates() {
        engine.texts.put("row", "({VALUE})");
        // With base 2 the output starts at the second element, b, numbered 2, then c as 3; a is
        // not emitted.
        assertEquals("2:b 3:c ", engine.renderText("<tpl:loop name=\"l\" base=\"2\">{ROWID}:{VALUE} </tpl:loop>", "{\"l\": [\"a\", \"b\", \"c\"]}"));
        // The include's name is read as a variable: inc holds row, so the template stored under
        // row is rendered with the same data.
        assertEquals("(x)", engine.renderText("<tpl:include name=\"inc\"/>", "{\"inc\": \"row\", \"VALUE\": \"x\"}"));
    }

    @Test
    public void navigationBuildsPageLinks() {
        // With 3 pages and no current page given, first is page 1 and next is page 2, both built
        // from SERVER.REQUEST_URI plus a page query.
        assertEquals("first=list?page=1 next=list?page=2 ", engine.renderText(
                "<tpl:navigate total=\"pages\" size=\"0\">first={first} next={next} </tpl:navigate>",
                "{\"pages\": 3, \"SERVER.REQUEST_URI\": \"list\"}"));
        // GET.page sets the current page, which {page} shows as 2.
        assertEquals("page=2", engine.renderText(
                "<tpl:navigate total=\"pages\" url=\"p%d.html\" size=\"0\">page={page}</tpl:navigate>",
                "{\"pages\": 3, \"GET.page\": 2}"));
        // Without GET.page the current page is 1; the unquoted size=0 is accepted as well.
        assertEquals("page=1", engine.renderText(
                "<tpl:navigate total=\"pages\" url=\"p%d.html\" size=0>page={page}</tpl:navigate>", "{\"pages\": 3}"));
        // With smart, the already encoded URI a%2Fb appears in the link as given.
        assertEquals("next=a%2Fb?page=2", engine.renderText(
                "<tpl:navigate total=\"pages\" size=\"0\" smart>next={next}</tpl:navigate>",
                "{\"pages\": 3, \"SERVER.REQUEST_URI\": \"a%2Fb\"}"));
    }

    @Test
    public void operatorsTakeBothOperands() {
        // Traced: 3+4=7, 4-3=1, 3*4=12, 3%4=3, and + joins the strings a and b into ab.
        assertEquals("7 1 12 3 ab", engine.renderText("{a+b} {b-c} {a*b} {a%b} {s+t}", "{\"a\": 3, \"b\": 4, \"c\": 3, \"s\": \"a\", \"t\": \"b\"}"));
        // A chain of + folds to 3+3+3=9 before the filter is applied.
        assertEquals("9", engine.renderText("{a+b+c|intval}", "{\"a\": 3, \"b\": 3, \"c\": 3}"));
        // Filter arguments are expressions: n+1 gives 3, so left keeps abc.
        assertEquals("abc", engine.renderText("{s|left,n+1}", "{\"s\": \"abcdef\", \"n\": 2}"));
    }

    @Test
    public void filtersTransformValues() {
        // Traced on abcdef: right,2 keeps ef, substr,2,2 starts at index 2 and takes cd,
        // trimwidth,2 gives ab plus an ellipsis; round,2 gives 3.14 and round alone turns 3.6 into
        // 4.
        assertEquals("abc|ABC|a<br />\nb|ef|cd|ab...|3.14|4|a%2Fb",
                engine.renderText("{u|lowercase}|{l|uppercase}|{nl|nl2br}|{s|right,2}|{s|substr,2,2}|{s|trimwidth,2}|{pi|round,2}|{f|round}|{p|urlencode}",
                        "{\"u\": \"ABC\", \"l\": \"abc\", \"nl\": \"a\\nb\", \"s\": \"abcdef\", \"pi\": 3.14159, \"f\": 3.6, \"p\": \"a/b\"}"));
        // 5 is more than 2 so big, 5 is odd, 5 is a number, and z=1 makes unless pick its second
        // choice, no.
        assertEquals("big odd num no",
                engine.renderText("{a|moreif,b,'big','small'} {a|oddif,'odd','even'} {a|numberif,'num','text'} {z|unless,'yes','no'}",
                        "{\"a\": 5, \"b\": 2, \"z\": 1}"));
        // valueinc bumps a counter named by the variable's value, n, and prints it, 1 then 2;
        // valueof reads it back without bumping; dateof,7 keeps the first seven characters of the
        // plain dateof form.
        assertEquals("2024-03-05|2024-03|1 2|2",
                engine.renderText("{t|dateof}|{t|dateof,7}|{k|valueinc} {k|valueinc}|{k|valueof}", "{\"t\": 1709640000, \"k\": \"n\"}"));
    }
}
