/*
 * SAX handler that builds a flat field map for each element and asks client.clipOf whether the map
 * describes a clip. The caller supplies the shared state: the text buffer, the stack of open
 * elements, the block counter and the clips map, which is keyed by path with the first clip kept
 * in insertion order. When an element closes, its fields, including "__text" and "__tag", are
 * merged into its parent, so an outer element sees all its descendants' fields.
 */
package com.garvibex.app.geely

import java.util.Locale
import kotlin.jvm.internal.Ref
import org.xml.sax.Attributes
import org.xml.sax.helpers.DefaultHandler

/**
 * 通用 XML 扫描式解析：不绑定具体标签结构，逐个打开标签收集「属性 + 元素文本」，
 * 交给 RecorderClient.clipOf 判断是否为视频条目，按路径去重。
 * 子元素收集到的字段在结束时并入父元素，file/item/video 标签计作一个目录块。
 */
class ParseListingHandler internal constructor(
    private val text: StringBuilder,
    private val stack: ArrayDeque<Pair<String, HashMap<String, String>>>,
    private val blocks: Ref.IntRef,
    private val client: RecorderClient,
    private val clips: LinkedHashMap<String, RecorderClip>,
) : DefaultHandler() {

    override fun startElement(uri: String?, localName: String?, qName: String?, attributes: Attributes?) {
        // Because the buffer is also reset at each end tag, an element's own body is only the text
        // after its last child.
        text.setLength(0)
        val attrs = HashMap<String, String>()
        if (attributes != null) {
            for (i in 0 until attributes.length) {
                attrs[(attributes.getQName(i) ?: "").lowercase(Locale.ROOT)] = attributes.getValue(i) ?: ""
            }
        }
        stack.addLast((qName ?: localName ?: "").lowercase(Locale.ROOT) to attrs)
    }

    override fun characters(ch: CharArray, start: Int, length: Int) {
        text.append(ch, start, length)
    }

    override fun endElement(uri: String?, localName: String?, qName: String?) {
        val (tag, fields) = stack.removeLastOrNull() ?: return
        val body = text.toString().trim()
        // putIfAbsent keeps any "__text" already merged from a child, while "__tag" below is
        // always overwritten with this element's own tag.
        if (body.isNotEmpty()) fields.putIfAbsent("__text", body)
        fields["__tag"] = tag
        when (tag) {
            "file", "item", "video" -> blocks.element++
        }
        val clip = client.clipOf(fields)
        if (clip != null && !clips.containsKey(clip.path)) {
            clips[clip.path] = clip
            // Ensures the counter is non-zero once any clip is found, even with no file, item or
            // video tag.
            if (blocks.element == 0) blocks.element++
        }
        // putAll overwrites parent entries with the same key, including the parent's own
        // attributes.
        stack.lastOrNull()?.second?.putAll(fields)
        text.setLength(0)
    }
}
