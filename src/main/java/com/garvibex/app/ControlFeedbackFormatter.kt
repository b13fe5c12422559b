/*
 * Turns a command identifier, or the display label when no identifier is given, into a short
 * status string. inProgress gives the text for a command still running, and every one of its
 * results ends in "...". success gives the text for a finished command. Both compare the trimmed
 * name against fixed English identifiers and escaped aliases, then recognise seat and heating
 * commands by label text, and build a result from the label when nothing matches. The object holds
 * no state, so the two functions can be called in any order.
 */
package com.garvibex.app

/**
 * The two functions repeat the same command list, so a new command needs a branch in both and must
 * sit above any prefix or substring check that would also accept it. Otherwise one of the two
 * functions falls through to its label fallback.
 */
object ControlFeedbackFormatter {
    /**
     * Returns the running-state text. Branches are tried top to bottom and the first match wins,
     * so exact identifiers must stay above any startsWith or contains branch that would also
     * accept them.
     */
    fun inProgress(commandName: String?, label: String?): String {
        // Without a command name the label is matched as the command.
        val name = (commandName ?: label)?.trim().orEmpty()
        // Never null; a null label becomes "", and the seat, fridge and fallback branches test
        // this value rather than name.
        val safeLabel = label?.trim().orEmpty()
        return when {
            // Each branch accepts the English identifier or one or more fixed escaped aliases by
            // exact equality after trimming, so any difference in case or inner spacing falls
            // through to later branches.
            name == "unlock" || name == "\u89e3\u9501" -> "\u89e3\u9501\u4e2d..."
            name == "lock" || name == "\u4e0a\u9501" -> "\u4e0a\u9501\u4e2d..."
            name == "trunkOpen" || name == "\u5f00\u540e\u5907\u7bb1" -> "\u5f00\u540e\u5907\u7bb1\u4e2d..."
            name == "trunkClose" || name == "\u5173\u540e\u5907\u7bb1" -> "\u5173\u540e\u5907\u7bb1\u4e2d..."
            name == "trunk" || name == "\u540e\u5907\u7bb1" -> "\u540e\u5907\u7bb1\u64cd\u4f5c\u4e2d..."
            name == "frunkOpen" || name == "\u5f00\u524d\u5907\u7bb1" -> "\u5f00\u524d\u5907\u7bb1\u4e2d..."
            name == "frunkClose" || name == "\u5173\u524d\u5907\u7bb1" -> "\u5173\u524d\u5907\u7bb1\u4e2d..."
            name == "windowVent" || name == "\u8f66\u7a97\u5fae\u5f00" -> "\u8f66\u7a97\u5fae\u5f00\u4e2d..."
            name == "windowOpen" || name == "\u5f00\u7a97" -> "\u5f00\u7a97\u4e2d..."
            name == "windowClose" || name == "\u5173\u7a97" -> "\u5173\u7a97\u4e2d..."
            name == "sunshadeOpen" || name == "\u906e\u9633\u5e18\u5f00\u542f" -> "\u5f00\u542f\u906e\u9633\u5e18\u4e2d..."
            name == "sunshadeClose" || name == "\u906e\u9633\u5e18\u5173\u95ed" -> "\u5173\u95ed\u906e\u9633\u5e18\u4e2d..."
            name == "sunshadeHalf" || name == "\u906e\u9633\u5e18\u534a\u5f00" -> "\u8c03\u8282\u906e\u9633\u5e18\u4e2d..."
            name == "sunroofOpen" || name == "\u5929\u7a97\u5f00\u542f" || name == "\u6253\u5f00\u5929\u7a97" -> "\u5f00\u542f\u5929\u7a97\u4e2d..."
            name == "sunroofClose" || name == "\u5929\u7a97\u5173\u95ed" || name == "\u5173\u95ed\u5929\u7a97" -> "\u5173\u95ed\u5929\u7a97\u4e2d..."
            name == "acOn" || name == "\u5f00\u7a7a\u8c03" -> "\u6b63\u5728\u5f00\u542f\u5236\u51b7..."
            name == "acOff" || name == "\u5173\u7a7a\u8c03" -> "\u6b63\u5728\u5173\u95ed\u7a7a\u8c03..."
            name == "quickCool" || name == "\u6781\u901f\u964d\u6e29" -> "\u6b63\u5728\u5f00\u542f\u6781\u901f\u964d\u6e29..."
            name == "quickHeat" || name == "\u4e00\u952e\u5236\u70ed" -> "\u6b63\u5728\u5f00\u542f\u5236\u70ed..."
            name == "defrost" || name == "\u524d\u6321\u9664\u971c" -> "\u6b63\u5728\u5f00\u542f\u524d\u6321\u9664\u971c..."
            name == "deodorize" || name == "\u4e00\u952e\u9664\u5473" || name == "\u5feb\u901f\u9664\u5473" -> "\u6b63\u5728\u5f00\u542f\u5feb\u901f\u9664\u5473..."
            name == "circleIn" || name == "\u5185\u5faa\u73af" -> "\u6b63\u5728\u5207\u6362\u5185\u5faa\u73af..."
            name == "circleOut" || name == "\u5916\u5faa\u73af" -> "\u6b63\u5728\u5207\u6362\u5916\u5faa\u73af..."
            // sentryOn and sentryOff have no alias, and because matching is by equality they never
            // reach the general sentry branch below.
            name == "sentryOn" -> "\u5f00\u542f\u54e8\u5175\u6a21\u5f0f\u4e2d..."
            name == "sentryOff" -> "\u5173\u95ed\u54e8\u5175\u6a21\u5f0f\u4e2d..."
            name == "sentry" || name == "\u54e8\u5175\u6a21\u5f0f" -> "\u5207\u6362\u54e8\u5175\u6a21\u5f0f\u4e2d..."
            name == "batteryPreheat" || name == "\u7535\u6c60\u9884\u70ed" -> "\u5f00\u542f\u7535\u6c60\u9884\u70ed\u4e2d..."
            name == "batteryPreheatOff" || name == "\u5173\u95ed\u7535\u6c60\u9884\u70ed" -> "\u6b63\u5728\u5173\u95ed\u7535\u6c60\u9884\u70ed..."
            name == "horn" || name == "\u9e23\u7b1b" || name == "\u9e23\u7b1b\u5bfb\u8f66" -> "\u9e23\u7b1b\u5bfb\u8f66\u4e2d..."
            name == "fridgeOn" || name == "\u5f00\u542f\u51b0\u7bb1" -> {
                if (safeLabel.contains("\u5236\u70ed") || safeLabel.contains("50\u00b0C")) {
                    "\u6b63\u5728\u5f00\u542f\u8f66\u8f7d\u51b0\u7bb1\u4fdd\u6e29..."
                } else if (safeLabel.contains("\u5236\u51b7")) {
                    "\u6b63\u5728\u5f00\u542f\u8f66\u8f7d\u51b0\u7bb1\u51b7\u85cf..."
                } else {
                    "\u5f00\u542f\u51b0\u7bb1\u4e2d..."
                }
            }
            name == "fridgeOff" || name == "\u5173\u95ed\u51b0\u7bb1" -> "\u5173\u95ed\u51b0\u7bb1\u4e2d..."
            // This alias is matched on its own only here; success folds it into its fridgeOff
            // branch.
            name == "\u5173\u95ed\u8f66\u8f7d\u51b0\u7bb1" -> "\u6b63\u5728\u5173\u95ed\u8f66\u8f7d\u51b0\u7bb1..."
            // Catches any other name starting with fridge, for example fridgeX. It must stay below
            // fridgeOn and fridgeOff, which share the prefix and would otherwise land here.
            name.startsWith("fridge") -> "\u8c03\u8282\u51b0\u7bb1\u4e2d..."
            // Seat, wheel and mirror commands come in pairs: the _0 identifier or an exact off
            // label gives the off text, and the next branch takes any other identifier with the
            // same prefix or any label containing the shorter substring. Each off label contains
            // that substring, so the exact check must come first. For example,
            // driverSeatVentilation_2 fails here and matches the next branch.
            name == "driverSeatVentilation_0" || safeLabel == "\u4e3b\u9a7e\u901a\u98ce\u5173\u95ed" -> "\u6b63\u5728\u5173\u95ed\u4e3b\u9a7e\u5ea7\u6905\u901a\u98ce..."
            name.startsWith("driverSeatVentilation") || safeLabel.contains("\u4e3b\u9a7e\u901a\u98ce") -> "\u6b63\u5728\u5f00\u542f\u4e3b\u9a7e\u5ea7\u6905\u901a\u98ce..."
            name == "driverSeatHeating_0" || safeLabel == "\u4e3b\u9a7e\u52a0\u70ed\u5173\u95ed" -> "\u6b63\u5728\u5173\u95ed\u4e3b\u9a7e\u5ea7\u6905\u52a0\u70ed..."
            name.startsWith("driverSeatHeating") || safeLabel.contains("\u4e3b\u9a7e\u52a0\u70ed") -> "\u6b63\u5728\u5f00\u542f\u4e3b\u9a7e\u5ea7\u6905\u52a0\u70ed..."
            name == "passengerSeatVentilation_0" || safeLabel == "\u526f\u9a7e\u901a\u98ce\u5173\u95ed" -> "\u6b63\u5728\u5173\u95ed\u526f\u9a7e\u5ea7\u6905\u901a\u98ce..."
            name.startsWith("passengerSeatVentilation") || safeLabel.contains("\u526f\u9a7e\u901a\u98ce") -> "\u6b63\u5728\u5f00\u542f\u526f\u9a7e\u5ea7\u6905\u901a\u98ce..."
            name == "passengerSeatHeating_0" || safeLabel == "\u526f\u9a7e\u52a0\u70ed\u5173\u95ed" -> "\u6b63\u5728\u5173\u95ed\u526f\u9a7e\u5ea7\u6905\u52a0\u70ed..."
            name.startsWith("passengerSeatHeating") || safeLabel.contains("\u526f\u9a7e\u52a0\u70ed") -> "\u6b63\u5728\u5f00\u542f\u526f\u9a7e\u5ea7\u6905\u52a0\u70ed..."
            name == "leftRearSeatVentilation_0" || safeLabel == "\u4e8c\u6392\u5de6\u901a\u98ce\u5173\u95ed" -> "\u6b63\u5728\u5173\u95ed\u4e8c\u6392\u5de6\u5ea7\u6905\u901a\u98ce..."
            name.startsWith("leftRearSeatVentilation") || safeLabel.contains("\u4e8c\u6392\u5de6\u901a\u98ce") -> "\u6b63\u5728\u5f00\u542f\u4e8c\u6392\u5de6\u5ea7\u6905\u901a\u98ce..."
            name == "leftRearSeatHeating_0" || safeLabel == "\u4e8c\u6392\u5de6\u52a0\u70ed\u5173\u95ed" -> "\u6b63\u5728\u5173\u95ed\u4e8c\u6392\u5de6\u5ea7\u6905\u52a0\u70ed..."
            name.startsWith("leftRearSeatHeating") || safeLabel.contains("\u4e8c\u6392\u5de6\u52a0\u70ed") -> "\u6b63\u5728\u5f00\u542f\u4e8c\u6392\u5de6\u5ea7\u6905\u52a0\u70ed..."
            name == "rightRearSeatVentilation_0" || safeLabel == "\u4e8c\u6392\u53f3\u901a\u98ce\u5173\u95ed" -> "\u6b63\u5728\u5173\u95ed\u4e8c\u6392\u53f3\u5ea7\u6905\u901a\u98ce..."
            name.startsWith("rightRearSeatVentilation") || safeLabel.contains("\u4e8c\u6392\u53f3\u901a\u98ce") -> "\u6b63\u5728\u5f00\u542f\u4e8c\u6392\u53f3\u5ea7\u6905\u901a\u98ce..."
            name == "rightRearSeatHeating_0" || safeLabel == "\u4e8c\u6392\u53f3\u52a0\u70ed\u5173\u95ed" -> "\u6b63\u5728\u5173\u95ed\u4e8c\u6392\u53f3\u5ea7\u6905\u52a0\u70ed..."
            name.startsWith("rightRearSeatHeating") || safeLabel.contains("\u4e8c\u6392\u53f3\u52a0\u70ed") -> "\u6b63\u5728\u5f00\u542f\u4e8c\u6392\u53f3\u5ea7\u6905\u52a0\u70ed..."
            name == "steeringWheelHeating_0" || safeLabel == "\u65b9\u5411\u76d8\u52a0\u70ed\u5173\u95ed" -> "\u6b63\u5728\u5173\u95ed\u65b9\u5411\u76d8\u52a0\u70ed..."
            name.startsWith("steeringWheelHeating") || safeLabel.contains("\u65b9\u5411\u76d8\u52a0\u70ed") -> "\u6b63\u5728\u5f00\u542f\u65b9\u5411\u76d8\u52a0\u70ed..."
            // This off label ends with the shared substring instead of beginning with it; contains
            // still finds it, so the exact check must again stay first.
            name == "rearviewMirrorHeating_0" || safeLabel == "\u5173\u95ed\u540e\u89c6\u955c\u52a0\u70ed" -> "\u6b63\u5728\u5173\u95ed\u540e\u89c6\u955c\u52a0\u70ed..."
            name.startsWith("rearviewMirrorHeating") || safeLabel.contains("\u540e\u89c6\u955c\u52a0\u70ed") -> "\u6b63\u5728\u5f00\u542f\u540e\u89c6\u955c\u52a0\u70ed..."
            // These prefixes are tested after all seat branches, so a fota name whose label
            // contains one of the seat substrings gets the seat text instead.
            name.startsWith("fotaDownload") -> "\u6b63\u5728\u542f\u52a8\u56fa\u4ef6\u4e0b\u8f7d..."
            name.startsWith("fotaInstall") -> "\u6b63\u5728\u53d1\u9001\u56fa\u4ef6\u5347\u7ea7\u6307\u4ee4..."
            name.startsWith("fotaSchedule") -> "\u6b63\u5728\u63d0\u4ea4\u5b9a\u65f6\u5347\u7ea7\u9884\u7ea6..."
            // Fallback that echoes the label. A trailing "..." and then one trailing marker are
            // dropped before the running suffix is added, so a label "X..." becomes X plus the
            // suffix rather than ending twice. Blank labels and the two excluded settings labels
            // get the generic text below.
            safeLabel.isNotBlank() && safeLabel != "\u5e94\u7528\u7a7a\u8c03\u8bbe\u7f6e" && safeLabel != "climate" -> "${safeLabel.removeSuffix("...").removeSuffix("\u4e2d")}\u4e2d..."
            else -> "\u5904\u7406\u4e2d..."
        }
    }

    /**
     * Returns the completed-state text under the same ordering rules as inProgress. Its fallback
     * passes through labels that already read as finished and otherwise appends a success suffix.
     * Here the fota branches sit above the seat branches, so a seat substring in the label cannot
     * override them.
     */
    fun success(commandName: String?, label: String?): String {
        // Without a command name the label is matched as the command.
        val name = (commandName ?: label)?.trim().orEmpty()
        val safeLabel = label?.trim().orEmpty()
        return when {
            name == "unlock" || name == "\u89e3\u9501" -> "\u89e3\u9501\u6210\u529f"
            name == "lock" || name == "\u4e0a\u9501" -> "\u4e0a\u9501\u6210\u529f"
            name == "trunkOpen" || name == "\u5f00\u540e\u5907\u7bb1" -> "\u540e\u5907\u7bb1\u5df2\u5f00\u542f"
            name == "trunkClose" || name == "\u5173\u540e\u5907\u7bb1" -> "\u540e\u5907\u7bb1\u5df2\u5173\u95ed"
            name == "trunk" || name == "\u540e\u5907\u7bb1" -> "\u540e\u5907\u7bb1\u64cd\u4f5c\u6210\u529f"
            name == "frunkOpen" || name == "\u5f00\u524d\u5907\u7bb1" -> "\u524d\u5907\u7bb1\u5df2\u5f00\u542f"
            name == "frunkClose" || name == "\u5173\u524d\u5907\u7bb1" -> "\u524d\u5907\u7bb1\u5df2\u5173\u95ed"
            name == "windowVent" || name == "\u8f66\u7a97\u5fae\u5f00" -> "\u8f66\u7a97\u5df2\u5fae\u5f00"
            name == "windowOpen" || name == "\u5f00\u7a97" -> "\u8f66\u7a97\u5df2\u5f00\u542f"
            name == "windowClose" || name == "\u5173\u7a97" -> "\u8f66\u7a97\u5df2\u5173\u95ed"
            name == "sunshadeOpen" || name == "\u906e\u9633\u5e18\u5f00\u542f" -> "\u906e\u9633\u5e18\u5df2\u5f00\u542f"
            name == "sunshadeClose" || name == "\u906e\u9633\u5e18\u5173\u95ed" -> "\u906e\u9633\u5e18\u5df2\u5173\u95ed"
            name == "sunshadeHalf" || name == "\u906e\u9633\u5e18\u534a\u5f00" -> "\u906e\u9633\u5e18\u8bbe\u7f6e\u6210\u529f"
            name == "sunroofOpen" || name == "\u5929\u7a97\u5f00\u542f" || name == "\u6253\u5f00\u5929\u7a97" -> "\u5929\u7a97\u5df2\u5f00\u542f"
            name == "sunroofClose" || name == "\u5929\u7a97\u5173\u95ed" || name == "\u5173\u95ed\u5929\u7a97" -> "\u5929\u7a97\u5df2\u5173\u95ed"
            name == "acOn" || name == "\u5f00\u7a7a\u8c03" -> "\u5236\u51b7\u5df2\u5f00\u542f"
            name == "acOff" || name == "\u5173\u7a7a\u8c03" -> "\u7a7a\u8c03\u5df2\u5173\u95ed"
            name == "quickCool" || name == "\u6781\u901f\u964d\u6e29" -> "\u6781\u901f\u964d\u6e29\u5df2\u5f00\u542f"
            name == "quickHeat" || name == "\u4e00\u952e\u5236\u70ed" -> "\u5236\u70ed\u5df2\u5f00\u542f"
            name == "defrost" || name == "\u524d\u6321\u9664\u971c" -> "\u524d\u6321\u9664\u971c\u5df2\u5f00\u542f"
            name == "deodorize" || name == "\u4e00\u952e\u9664\u5473" || name == "\u5feb\u901f\u9664\u5473" -> "\u5feb\u901f\u9664\u5473\u5df2\u5f00\u542f"
            name == "circleIn" || name == "\u5185\u5faa\u73af" -> "\u5df2\u5207\u6362\u5185\u5faa\u73af"
            name == "circleOut" || name == "\u5916\u5faa\u73af" -> "\u5df2\u5207\u6362\u5916\u5faa\u73af"
            name == "sentryOn" -> "\u54e8\u5175\u6a21\u5f0f\u5df2\u5f00\u542f"
            name == "sentryOff" -> "\u54e8\u5175\u6a21\u5f0f\u5df2\u5173\u95ed"
            name.startsWith("fotaDownload") -> "\u56fa\u4ef6\u4e0b\u8f7d\u5df2\u542f\u52a8"
            name.startsWith("fotaInstall") -> "\u6574\u8f66\u5347\u7ea7\u6307\u4ee4\u5df2\u53d1\u9001"
            name.startsWith("fotaSchedule") -> "\u5b9a\u65f6\u5347\u7ea7\u5df2\u9884\u7ea6\u6210\u529f"
            name == "sentry" || name == "\u54e8\u5175\u6a21\u5f0f" -> "\u54e8\u5175\u6a21\u5f0f\u8bbe\u7f6e\u6210\u529f"
            name == "batteryPreheat" || name == "\u7535\u6c60\u9884\u70ed" -> "\u7535\u6c60\u9884\u70ed\u5df2\u5f00\u542f"
            name == "batteryPreheatOff" || name == "\u5173\u95ed\u7535\u6c60\u9884\u70ed" -> "\u7535\u6c60\u9884\u70ed\u5df2\u5173\u95ed"
            name == "horn" || name == "\u9e23\u7b1b" || name == "\u9e23\u7b1b\u5bfb\u8f66" -> "\u9e23\u7b1b\u5bfb\u8f66\u5df2\u5b8c\u6210"
            name == "fridgeOn" || name == "\u5f00\u542f\u51b0\u7bb1" -> {
                val temp = Regex("(-?\\d+\u00b0C)").find(safeLabel)?.value
                if (safeLabel.contains("\u5236\u70ed") || safeLabel.contains("50\u00b0C")) "\u8f66\u8f7d\u51b0\u7bb1\u5df2\u5f00\u542f \u00b7 \u4fdd\u6e29 50\u00b0C"
                else if (temp != null) "\u8f66\u8f7d\u51b0\u7bb1\u5df2\u5f00\u542f \u00b7 \u51b7\u85cf $temp"
                else "\u51b0\u7bb1\u5df2\u5f00\u542f"
            }
            // All three off names share one branch here. The label only chooses between the two
            // texts by whether it contains the given substring.
            name == "fridgeOff" || name == "\u5173\u95ed\u51b0\u7bb1" || name == "\u5173\u95ed\u8f66\u8f7d\u51b0\u7bb1" -> {
                if (safeLabel.contains("\u8f66\u8f7d\u51b0\u7bb1")) "\u8f66\u8f7d\u51b0\u7bb1\u5df2\u5173\u95ed"
                else "\u51b0\u7bb1\u5df2\u5173\u95ed"
            }
            name.startsWith("fridge") -> {
                val temp = Regex("(-?\\d+\u00b0C)").find(safeLabel)?.value
                if (temp != null) "\u8f66\u8f7d\u51b0\u7bb1\u5df2\u8c03\u81f3 $temp" else "\u51b0\u7bb1\u8bbe\u7f6e\u6210\u529f"
            }
            // Same pairing as in inProgress: the exact _0 or off-label check precedes the prefix
            // and substring check for each seat, the wheel and the mirror.
            name == "driverSeatVentilation_0" || safeLabel == "\u4e3b\u9a7e\u901a\u98ce\u5173\u95ed" -> "\u4e3b\u9a7e\u5ea7\u6905\u901a\u98ce\u5df2\u5173\u95ed"
            name.startsWith("driverSeatVentilation") || safeLabel.contains("\u4e3b\u9a7e\u901a\u98ce") -> "\u4e3b\u9a7e\u5ea7\u6905\u901a\u98ce\u5df2\u6253\u5f00"
            name == "driverSeatHeating_0" || safeLabel == "\u4e3b\u9a7e\u52a0\u70ed\u5173\u95ed" -> "\u4e3b\u9a7e\u5ea7\u6905\u52a0\u70ed\u5df2\u5173\u95ed"
            name.startsWith("driverSeatHeating") || safeLabel.contains("\u4e3b\u9a7e\u52a0\u70ed") -> "\u4e3b\u9a7e\u5ea7\u6905\u52a0\u70ed\u5df2\u6253\u5f00"
            name == "passengerSeatVentilation_0" || safeLabel == "\u526f\u9a7e\u901a\u98ce\u5173\u95ed" -> "\u526f\u9a7e\u5ea7\u6905\u901a\u98ce\u5df2\u5173\u95ed"
            name.startsWith("passengerSeatVentilation") || safeLabel.contains("\u526f\u9a7e\u901a\u98ce") -> "\u526f\u9a7e\u5ea7\u6905\u901a\u98ce\u5df2\u6253\u5f00"
            name == "passengerSeatHeating_0" || safeLabel == "\u526f\u9a7e\u52a0\u70ed\u5173\u95ed" -> "\u526f\u9a7e\u5ea7\u6905\u52a0\u70ed\u5df2\u5173\u95ed"
            name.startsWith("passengerSeatHeating") || safeLabel.contains("\u526f\u9a7e\u52a0\u70ed") -> "\u526f\u9a7e\u5ea7\u6905\u52a0\u70ed\u5df2\u6253\u5f00"
            name == "leftRearSeatVentilation_0" || safeLabel == "\u4e8c\u6392\u5de6\u901a\u98ce\u5173\u95ed" -> "\u4e8c\u6392\u5de6\u5ea7\u6905\u901a\u98ce\u5df2\u5173\u95ed"
            name.startsWith("leftRearSeatVentilation") || safeLabel.contains("\u4e8c\u6392\u5de6\u901a\u98ce") -> "\u4e8c\u6392\u5de6\u5ea7\u6905\u901a\u98ce\u5df2\u6253\u5f00"
            name == "leftRearSeatHeating_0" || safeLabel == "\u4e8c\u6392\u5de6\u52a0\u70ed\u5173\u95ed" -> "\u4e8c\u6392\u5de6\u5ea7\u6905\u52a0\u70ed\u5df2\u5173\u95ed"
            name.startsWith("leftRearSeatHeating") || safeLabel.contains("\u4e8c\u6392\u5de6\u52a0\u70ed") -> "\u4e8c\u6392\u5de6\u5ea7\u6905\u52a0\u70ed\u5df2\u6253\u5f00"
            name == "rightRearSeatVentilation_0" || safeLabel == "\u4e8c\u6392\u53f3\u901a\u98ce\u5173\u95ed" -> "\u4e8c\u6392\u53f3\u5ea7\u6905\u901a\u98ce\u5df2\u5173\u95ed"
            name.startsWith("rightRearSeatVentilation") || safeLabel.contains("\u4e8c\u6392\u53f3\u901a\u98ce") -> "\u4e8c\u6392\u53f3\u5ea7\u6905\u901a\u98ce\u5df2\u6253\u5f00"
            name == "rightRearSeatHeating_0" || safeLabel == "\u4e8c\u6392\u53f3\u52a0\u70ed\u5173\u95ed" -> "\u4e8c\u6392\u53f3\u5ea7\u6905\u52a0\u70ed\u5df2\u5173\u95ed"
            name.startsWith("rightRearSeatHeating") || safeLabel.contains("\u4e8c\u6392\u53f3\u52a0\u70ed") -> "\u4e8c\u6392\u53f3\u5ea7\u6905\u52a0\u70ed\u5df2\u6253\u5f00"
            name == "steeringWheelHeating_0" || safeLabel == "\u65b9\u5411\u76d8\u52a0\u70ed\u5173\u95ed" -> "\u65b9\u5411\u76d8\u52a0\u70ed\u5df2\u5173\u95ed"
            name.startsWith("steeringWheelHeating") || safeLabel.contains("\u65b9\u5411\u76d8\u52a0\u70ed") -> "\u65b9\u5411\u76d8\u52a0\u70ed\u5df2\u6253\u5f00"
            name == "rearviewMirrorHeating_0" || safeLabel == "\u5173\u95ed\u540e\u89c6\u955c\u52a0\u70ed" -> "\u540e\u89c6\u955c\u52a0\u70ed\u5df2\u5173\u95ed"
            name.startsWith("rearviewMirrorHeating") || safeLabel.contains("\u540e\u89c6\u955c\u52a0\u70ed") -> "\u540e\u89c6\u955c\u52a0\u70ed\u5df2\u6253\u5f00"
            // Blank labels and the two excluded settings labels return the generic text before any
            // label-echo branch, so an empty label can never become a bare success suffix.
            safeLabel.isBlank() || safeLabel == "\u5e94\u7528\u7a7a\u8c03\u8bbe\u7f6e" || safeLabel == "climate" -> "\u64cd\u4f5c\u6210\u529f"
            // Labels that already carry a completed-state marker at the start, anywhere inside, or
            // at the end are returned unchanged, so no second success suffix is added.
            safeLabel.startsWith("\u5df2\u5207\u6362") || safeLabel.contains("\u5df2\u8c03\u81f3") ||
                safeLabel.endsWith("\u5df2\u5f00\u542f") || safeLabel.endsWith("\u5df2\u5173\u95ed") ||
                safeLabel.endsWith("\u5df2\u6253\u5f00") || safeLabel.endsWith("\u5df2\u5b8c\u6210") ||
                safeLabel.endsWith("\u6210\u529f") -> safeLabel
            // Labels starting with either prefix get a different suffix appended. This branch
            // comes after the echo branch, so such a label that also ends with a completed marker
            // is returned as is.
            safeLabel.startsWith("\u6e29\u5ea6") || safeLabel.startsWith("\u98ce\u91cf") -> "${safeLabel}\u5df2\u751f\u6548"
            else -> {
                // Strips one trailing "..." and then one trailing marker, as inProgress does
                // before adding its suffix. A label that was its own running text, X plus marker
                // plus "...", becomes X plus the success suffix, and a label with neither ending
                // just gains the suffix.
                val core = safeLabel.removeSuffix("...").removeSuffix("\u4e2d")
                "${core}\u6210\u529f"
            }
        }
    }
}
