/*
 * Turns the hashtags, mentions, email addresses and web links in a TextView's current text into
 * clickable spans, and routes each tap to a SocialActionHandler. linkify builds one callback that
 * dispatches by match type and runs mark once per pattern over a SpannableString copy of the text.
 * It then sets the copy back with a link movement method. Each SocialSpan keeps its type and
 * matched text and calls the callback when tapped. linkify works on the text as it stands when
 * called, so it has to come after setText.
 */
package com.weldanix.sweat.socialui.widget;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.util.Patterns;
import android.view.View;
import android.widget.TextView;

import com.weldanix.sweat.socialui.annotation.SocialActionIntDef;
import com.weldanix.sweat.socialui.util.SocialActionCallback;
import com.weldanix.sweat.socialui.util.SocialActionHandler;
import com.weldanix.sweat.socialui.util.SocialActionType;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

 /**
 * A TextView that makes the hashtags, mentions, email addresses and web links in its text
 * clickable and hands each tap to a SocialActionHandler.
 *
 */
public class SocialTextView extends TextView {

    /**
     * A hashtag's "#" must not follow a letter, digit, underscore or another "#". In "#legs" the
     * group is "legs", while "a#b" and "##x" give no match.
     */
    private static final Pattern HASHTAG = Pattern.compile("(?<![\\w#])#(\\w+)");
    private static final Pattern MENTION = Pattern.compile("(?<![\\w@.])@(\\w+(?:\\.\\w+)*)");

    public SocialTextView(Context context) {
        super(context);
    }

    public SocialTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SocialTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Marks every match in the current text. Email addresses are taken first, so that the host of
     * an address is no web link and its "@" no mention; a mention is passed on without its "@",
     * and a hashtag without its "#".
     */
    public void linkify(final SocialActionHandler handler) {
        SocialActionCallback callback = new SocialActionCallback() {
            @Override
            public void onMatch(@SocialActionIntDef int matchType, String match) {
                switch (matchType) {
                    case SocialActionType.HASH_TAG:
                        handler.handleHashtag(match);
                        break;
                    case SocialActionType.MENTION:
                        handler.handleMention(match);
                        break;
                    case SocialActionType.EMAIL:
                        handler.handleEmail(match);
                        break;
                    case SocialActionType.URL:
                        handler.handleUrl(match);
                        break;
                }
            }
        };
        SpannableString text = new SpannableString(getText());
        mark(text, Patterns.EMAIL_ADDRESS, 0, SocialActionType.EMAIL, callback);
        mark(text, Patterns.WEB_URL, 0, SocialActionType.URL, callback);
        mark(text, MENTION, 1, SocialActionType.MENTION, callback);
        mark(text, HASHTAG, 1, SocialActionType.HASH_TAG, callback);
        setText(text, BufferType.SPANNABLE);
        // Without LinkMovementMethod the spans would draw, but taps would not reach them.
        setMovementMethod(LinkMovementMethod.getInstance());
    }

    private static void mark(SpannableString text, Pattern pattern, int group, final int type,
                             final SocialActionCallback callback) {
        Matcher matcher = pattern.matcher(text);
        while (matcher.find()) {
            int start = matcher.start();
            int end = matcher.end();
            // A match that overlaps a span set by an earlier pass is skipped, so the order of the
            // mark calls decides which kind wins.
            if (text.getSpans(start, end, SocialSpan.class).length > 0) {
                continue;
            }
            // The span covers the whole match, "#" or "@" included, but carries only the chosen
            // group: group 0 for emails and links, group 1 otherwise.
            text.setSpan(new SocialSpan(type, matcher.group(group), callback), start, end,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    private static class SocialSpan extends ClickableSpan {
        private final int type;
        private final String match;
        private final SocialActionCallback callback;

        SocialSpan(int type, String match, SocialActionCallback callback) {
            this.type = type;
            this.match = match;
            this.callback = callback;
        }

        @Override
        public void onClick(View widget) {
            callback.onMatch(type, match);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            // Keeps the link colour set by the parent but drops the underline.
            ds.setUnderlineText(false);
        }
    }
}
