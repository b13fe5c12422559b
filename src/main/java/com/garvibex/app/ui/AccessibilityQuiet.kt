/*
 * Caches a reflective handle on the accessibility delegate of the first AndroidComposeView found,
 * together with its enabledServices list field, keyed by the window's decor view. begin saves the
 * current list and writes an empty one in its place, and end writes the saved list back. warmUp
 * only fills the cache, and reset restores the list before dropping the cache. All state lives in
 * this singleton, and only the three status flags are volatile.
 */
package com.garvibex.app.ui

// 滚动期间通过反射把 Compose 无障碍委托里的 enabledServices 临时换成空列表，
// 以抑制语义树刷新；end() 时再把原列表放回去。
object AccessibilityQuiet {
    /**
     * Identity of the decor view the cached delegate and field were resolved from; a different
     * decor view forces a new lookup.
     */
    private var cachedRoot: android.view.View? = null
    private var delegate: Any? = null
    private var servicesField: java.lang.reflect.Field? = null
    /**
     * Non-null only while muted; it holds the list that end puts back.
     */
    private var savedServices: Any? = null

    @Volatile var muted = false
        private set

    @Volatile var available = false
        private set

    @Volatile var lastError: String? = null
        private set

    fun begin(context: android.content.Context?): Boolean {
        val activity = context?.findActivity()
        if (activity == null) {
            lastError = "找不到宿主 Activity"
            return false
        }
        return begin(activity.window)
    }

    fun begin(window: android.view.Window?): Boolean {
        if (window == null) {
            lastError = "没有 window"
            return false
        }
        // A second begin while muted must not run again, or savedServices would be overwritten
        // with the empty list and the real list lost.
        if (muted) return true
        val holder = resolveDelegate(window)
        val field = servicesField
        if (holder == null || field == null) {
            // Keeps the more specific message already set by resolveDelegate.
            lastError = lastError ?: "没找到 Compose 无障碍委托字段"
            return false
        }
        return runCatching {
            val original = field.get(holder)
            // 不是集合或为空：设备上没有已启用的无障碍服务
            if ((original as? Collection<*>)?.isEmpty() != false) {
                available = false
                lastError = "设备上没有已启用的无障碍服务，无需抑制"
                // Because runCatching is inline, this return leaves begin directly, so onFailure
                // does not run and no list is saved.
                return false
            }
            savedServices = original
            field.set(holder, emptyList<Any>())
            muted = true
            available = true
            lastError = null
            true
        }.onFailure {
            lastError = "抑制失败: ${it.javaClass.simpleName} ${it.message}"
        }.getOrDefault(false)
    }

    // 提前解析并缓存委托，滑动开始时无需再做反射
    fun warmUp(context: android.content.Context?) {
        if (muted) return
        context?.findActivity()?.window?.let(::resolveDelegate)
    }

    fun end() {
        if (!muted) return
        val holder = delegate
        val field = servicesField
        val original = savedServices
        // The flags are cleared before writing, so a failed restore still ends the muted state and
        // drops the saved list.
        muted = false
        savedServices = null
        if (holder != null && field != null && original != null) {
            runCatching { field.set(holder, original) }
                .onFailure { lastError = "恢复失败: ${it.javaClass.simpleName} ${it.message}" }
        }
    }

    fun reset() {
        // Ending first puts the original list back before the handles needed to do so are cleared.
        end()
        cachedRoot = null
        delegate = null
        servicesField = null
        savedServices = null
    }

    fun describe(): String = when {
        muted -> "滚动期间抑制语义刷新: 生效中"
        // available stays true after end, which lets this branch report that the last scroll was
        // suppressed and then restored.
        available -> "滚动期间抑制语义刷新: 已生效（本次滑动已结束并恢复）"
        else -> "滚动期间抑制语义刷新: 未生效（${lastError ?: "尚未滑动过"}）"
    }

    private fun resolveDelegate(window: android.view.Window): Any? {
        val root = window.decorView
        // A cached null delegate, left by an earlier failure, falls through and retries the
        // reflection on the same root.
        if (root === cachedRoot) delegate?.let { return it }
        cachedRoot = root
        delegate = null
        servicesField = null

        val composeView = findComposeView(root, 0) ?: run {
            lastError = "没找到 AndroidComposeView"
            return null
        }
        return runCatching {
            // The first declared field whose type name matches, or whose type declares an
            // enabledServices field, is taken.
            val field = composeView.javaClass.declaredFields.firstOrNull { f ->
                f.type.name.endsWith("AndroidComposeViewAccessibilityDelegateCompat") ||
                    f.type.declaredFields.any { it.name == "enabledServices" }
            } ?: error("没有无障碍委托字段")
            field.isAccessible = true
            val holder = field.get(composeView) ?: error("delegate 为 null")
            val services = holder.javaClass.declaredFields.firstOrNull {
                // The field's declared type must be exactly List; a field declared as a more
                // specific type does not match.
                it.type == List::class.java && it.name.contains("enabledServices")
            } ?: error("没有 enabledServices 字段")
            services.isAccessible = true
            delegate = holder
            servicesField = services
            holder
        }.onFailure {
            lastError = "反射失败: ${it.javaClass.simpleName} ${it.message}"
        }.getOrNull()
    }

    private fun findComposeView(view: android.view.View, depth: Int): android.view.View? {
        // Depth-first search that stops twelve levels below the decor view and returns the first
        // match.
        if (depth > 12) return null
        if (view.javaClass.name.endsWith("AndroidComposeView")) return view
        if (view is android.view.ViewGroup) {
            for (i in 0 until view.childCount) {
                findComposeView(view.getChildAt(i), depth + 1)?.let { return it }
            }
        }
        return null
    }

    /**
     * Unwraps ContextWrapper layers until an Activity is reached, or returns null for any other
     * context.
     */
    private tailrec fun android.content.Context.findActivity(): android.app.Activity? = when (this) {
        is android.app.Activity -> this
        is android.content.ContextWrapper -> baseContext.findActivity()
        else -> null
    }
}
