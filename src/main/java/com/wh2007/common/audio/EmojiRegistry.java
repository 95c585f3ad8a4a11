/*
 * Holds version 1 of the emoji table: 90 entries numbered 0 to 89, each with a text token and a
 * bundled image path. getEmojiFileName turns a numeric code into an image path by scanning the
 * table. getEmojiList hands out the whole table for a given version. Both methods read the same
 * static list, which the static block fills once when the class loads. Any version other than 1
 * gets null from both methods.
 */
package com.wh2007.common.audio;

import android.support.annotation.Nullable;

import com.wh2007.common.resolution.EmojiItem;
import com.wh2007.open.util.LogUtil;

import java.util.LinkedList;

/**
 * 表情数据
 */
public class EmojiRegistry {
    /**
     * This is the single shared table, and it is public and not final. Anything that adds, removes
     * or reassigns entries changes what both lookup methods see. The static block appends in
     * ascending order, so an entry's position in the list matches its number.
     */
    public static LinkedList<EmojiItem> emojiList = new LinkedList<>();
    static {
        // The two numbers are equal in every entry. The token pads the number to three digits
        // inside "[$/emo:^...*]", while the file name under "emoji/" uses the bare number.
        emojiList.addLast(new EmojiItem(0, 0, "[$/emo:^000*]", "emoji/_0.png"));
        emojiList.addLast(new EmojiItem(1, 1, "[$/emo:^001*]", "emoji/_1.png"));
        emojiList.addLast(new EmojiItem(2, 2, "[$/emo:^002*]", "emoji/_2.png"));
        emojiList.addLast(new EmojiItem(3, 3, "[$/emo:^003*]", "emoji/_3.png"));
        emojiList.addLast(new EmojiItem(4, 4, "[$/emo:^004*]", "emoji/_4.png"));
        emojiList.addLast(new EmojiItem(5, 5, "[$/emo:^005*]", "emoji/_5.png"));
        emojiList.addLast(new EmojiItem(6, 6, "[$/emo:^006*]", "emoji/_6.png"));
        emojiList.addLast(new EmojiItem(7, 7, "[$/emo:^007*]", "emoji/_7.png"));
        emojiList.addLast(new EmojiItem(8, 8, "[$/emo:^008*]", "emoji/_8.png"));
        emojiList.addLast(new EmojiItem(9, 9, "[$/emo:^009*]", "emoji/_9.png"));
        // This is the first two-digit entry: the token is "[$/emo:^010*]" while the file is
        // "emoji/_10.png", so the two strings cannot be built with the same number format.
        emojiList.addLast(new EmojiItem(10, 10, "[$/emo:^010*]", "emoji/_10.png"));
        emojiList.addLast(new EmojiItem(11, 11, "[$/emo:^011*]", "emoji/_11.png"));
        emojiList.addLast(new EmojiItem(12, 12, "[$/emo:^012*]", "emoji/_12.png"));
        emojiList.addLast(new EmojiItem(13, 13, "[$/emo:^013*]", "emoji/_13.png"));
        emojiList.addLast(new EmojiItem(14, 14, "[$/emo:^014*]", "emoji/_14.png"));
        emojiList.addLast(new EmojiItem(15, 15, "[$/emo:^015*]", "emoji/_15.png"));
        emojiList.addLast(new EmojiItem(16, 16, "[$/emo:^016*]", "emoji/_16.png"));
        emojiList.addLast(new EmojiItem(17, 17, "[$/emo:^017*]", "emoji/_17.png"));
        emojiList.addLast(new EmojiItem(18, 18, "[$/emo:^018*]", "emoji/_18.png"));
        emojiList.addLast(new EmojiItem(19, 19, "[$/emo:^019*]", "emoji/_19.png"));
        emojiList.addLast(new EmojiItem(20, 20, "[$/emo:^020*]", "emoji/_20.png"));
        emojiList.addLast(new EmojiItem(21, 21, "[$/emo:^021*]", "emoji/_21.png"));
        emojiList.addLast(new EmojiItem(22, 22, "[$/emo:^022*]", "emoji/_22.png"));
        emojiList.addLast(new EmojiItem(23, 23, "[$/emo:^023*]", "emoji/_23.png"));
        emojiList.addLast(new EmojiItem(24, 24, "[$/emo:^024*]", "emoji/_24.png"));
        emojiList.addLast(new EmojiItem(25, 25, "[$/emo:^025*]", "emoji/_25.png"));
        emojiList.addLast(new EmojiItem(26, 26, "[$/emo:^026*]", "emoji/_26.png"));
        emojiList.addLast(new EmojiItem(27, 27, "[$/emo:^027*]", "emoji/_27.png"));
        emojiList.addLast(new EmojiItem(28, 28, "[$/emo:^028*]", "emoji/_28.png"));
        emojiList.addLast(new EmojiItem(29, 29, "[$/emo:^029*]", "emoji/_29.png"));
        emojiList.addLast(new EmojiItem(30, 30, "[$/emo:^030*]", "emoji/_30.png"));
        emojiList.addLast(new EmojiItem(31, 31, "[$/emo:^031*]", "emoji/_31.png"));
        emojiList.addLast(new EmojiItem(32, 32, "[$/emo:^032*]", "emoji/_32.png"));
        emojiList.addLast(new EmojiItem(33, 33, "[$/emo:^033*]", "emoji/_33.png"));
        emojiList.addLast(new EmojiItem(34, 34, "[$/emo:^034*]", "emoji/_34.png"));
        emojiList.addLast(new EmojiItem(35, 35, "[$/emo:^035*]", "emoji/_35.png"));
        emojiList.addLast(new EmojiItem(36, 36, "[$/emo:^036*]", "emoji/_36.png"));
        emojiList.addLast(new EmojiItem(37, 37, "[$/emo:^037*]", "emoji/_37.png"));
        emojiList.addLast(new EmojiItem(38, 38, "[$/emo:^038*]", "emoji/_38.png"));
        emojiList.addLast(new EmojiItem(39, 39, "[$/emo:^039*]", "emoji/_39.png"));
        emojiList.addLast(new EmojiItem(40, 40, "[$/emo:^040*]", "emoji/_40.png"));
        emojiList.addLast(new EmojiItem(41, 41, "[$/emo:^041*]", "emoji/_41.png"));
        emojiList.addLast(new EmojiItem(42, 42, "[$/emo:^042*]", "emoji/_42.png"));
        emojiList.addLast(new EmojiItem(43, 43, "[$/emo:^043*]", "emoji/_43.png"));
        emojiList.addLast(new EmojiItem(44, 44, "[$/emo:^044*]", "emoji/_44.png"));
        emojiList.addLast(new EmojiItem(45, 45, "[$/emo:^045*]", "emoji/_45.png"));
        emojiList.addLast(new EmojiItem(46, 46, "[$/emo:^046*]", "emoji/_46.png"));
        emojiList.addLast(new EmojiItem(47, 47, "[$/emo:^047*]", "emoji/_47.png"));
        emojiList.addLast(new EmojiItem(48, 48, "[$/emo:^048*]", "emoji/_48.png"));
        emojiList.addLast(new EmojiItem(49, 49, "[$/emo:^049*]", "emoji/_49.png"));
        emojiList.addLast(new EmojiItem(50, 50, "[$/emo:^050*]", "emoji/_50.png"));
        emojiList.addLast(new EmojiItem(51, 51, "[$/emo:^051*]", "emoji/_51.png"));
        emojiList.addLast(new EmojiItem(52, 52, "[$/emo:^052*]", "emoji/_52.png"));
        emojiList.addLast(new EmojiItem(53, 53, "[$/emo:^053*]", "emoji/_53.png"));
        emojiList.addLast(new EmojiItem(54, 54, "[$/emo:^054*]", "emoji/_54.png"));
        emojiList.addLast(new EmojiItem(55, 55, "[$/emo:^055*]", "emoji/_55.png"));
        emojiList.addLast(new EmojiItem(56, 56, "[$/emo:^056*]", "emoji/_56.png"));
        emojiList.addLast(new EmojiItem(57, 57, "[$/emo:^057*]", "emoji/_57.png"));
        emojiList.addLast(new EmojiItem(58, 58, "[$/emo:^058*]", "emoji/_58.png"));
        emojiList.addLast(new EmojiItem(59, 59, "[$/emo:^059*]", "emoji/_59.png"));
        emojiList.addLast(new EmojiItem(60, 60, "[$/emo:^060*]", "emoji/_60.png"));
        emojiList.addLast(new EmojiItem(61, 61, "[$/emo:^061*]", "emoji/_61.png"));
        emojiList.addLast(new EmojiItem(62, 62, "[$/emo:^062*]", "emoji/_62.png"));
        emojiList.addLast(new EmojiItem(63, 63, "[$/emo:^063*]", "emoji/_63.png"));
        emojiList.addLast(new EmojiItem(64, 64, "[$/emo:^064*]", "emoji/_64.png"));
        emojiList.addLast(new EmojiItem(65, 65, "[$/emo:^065*]", "emoji/_65.png"));
        emojiList.addLast(new EmojiItem(66, 66, "[$/emo:^066*]", "emoji/_66.png"));
        emojiList.addLast(new EmojiItem(67, 67, "[$/emo:^067*]", "emoji/_67.png"));
        emojiList.addLast(new EmojiItem(68, 68, "[$/emo:^068*]", "emoji/_68.png"));
        emojiList.addLast(new EmojiItem(69, 69, "[$/emo:^069*]", "emoji/_69.png"));
        emojiList.addLast(new EmojiItem(70, 70, "[$/emo:^070*]", "emoji/_70.png"));
        emojiList.addLast(new EmojiItem(71, 71, "[$/emo:^071*]", "emoji/_71.png"));
        emojiList.addLast(new EmojiItem(72, 72, "[$/emo:^072*]", "emoji/_72.png"));
        emojiList.addLast(new EmojiItem(73, 73, "[$/emo:^073*]", "emoji/_73.png"));
        emojiList.addLast(new EmojiItem(74, 74, "[$/emo:^074*]", "emoji/_74.png"));
        emojiList.addLast(new EmojiItem(75, 75, "[$/emo:^075*]", "emoji/_75.png"));
        emojiList.addLast(new EmojiItem(76, 76, "[$/emo:^076*]", "emoji/_76.png"));
        emojiList.addLast(new EmojiItem(77, 77, "[$/emo:^077*]", "emoji/_77.png"));
        emojiList.addLast(new EmojiItem(78, 78, "[$/emo:^078*]", "emoji/_78.png"));
        emojiList.addLast(new EmojiItem(79, 79, "[$/emo:^079*]", "emoji/_79.png"));
        emojiList.addLast(new EmojiItem(80, 80, "[$/emo:^080*]", "emoji/_80.png"));
        emojiList.addLast(new EmojiItem(81, 81, "[$/emo:^081*]", "emoji/_81.png"));
        emojiList.addLast(new EmojiItem(82, 82, "[$/emo:^082*]", "emoji/_82.png"));
        emojiList.addLast(new EmojiItem(83, 83, "[$/emo:^083*]", "emoji/_83.png"));
        emojiList.addLast(new EmojiItem(84, 84, "[$/emo:^084*]", "emoji/_84.png"));
        emojiList.addLast(new EmojiItem(85, 85, "[$/emo:^085*]", "emoji/_85.png"));
        emojiList.addLast(new EmojiItem(86, 86, "[$/emo:^086*]", "emoji/_86.png"));
        emojiList.addLast(new EmojiItem(87, 87, "[$/emo:^087*]", "emoji/_87.png"));
        emojiList.addLast(new EmojiItem(88, 88, "[$/emo:^088*]", "emoji/_88.png"));
        // 89 is the highest entry, so the table holds 90 items. A code outside 0 to 89 finds no
        // match and gets null.
        emojiList.addLast(new EmojiItem(89, 89, "[$/emo:^089*]", "emoji/_89.png"));
    }

    /**
     * 根据表情码，获取表情文件名
     */
    public static String getEmojiFileName(int version, int code){
        // Only emoji version 1 has a table. Every other version logs an error and falls through to
        // return null.
        if(version == 1){  // 1版本表情
            // This local copy shadows the static field but points to the same list.
            LinkedList<EmojiItem> emojiList = EmojiRegistry.emojiList;
            // The list is public and not final, so it can be emptied or replaced with null
            // elsewhere. This check logs instead of throwing in that case.
            if(emojiList != null && !emojiList.isEmpty()){
                // This is a linear scan, and the first item whose code equals the argument wins.
                // For example, code 12 returns "emoji/_12.png" after 13 comparisons.
                for (EmojiItem item : emojiList){
                    if(item.getCode() == code){
                        return item.getFileName();
                    }
                }
            }else{
                LogUtil.error("the emoji list is null!! Handle Yourself ");
            }
        }else{  // 其他版本
            LogUtil.error("the emoji list is null!! Handle Yourself ");
        }
        // Null here means an unknown version, an empty list or an unmatched code, and callers
        // cannot tell these cases apart.
        return null;
    }

    /**
     * Callers must handle null for any version other than 1.
     */
    @Nullable
    public static LinkedList<EmojiItem> getEmojiList(int version){
        switch (version){

            // The shared static list itself is returned, so a caller that changes it also changes
            // what getEmojiFileName finds.
            case 1:
                // 表情版本号为1的版本的表情
                return emojiList;

        }
        return null;
    }
}
