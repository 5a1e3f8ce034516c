package allview.allviewassistant.list_adapters;

import allview.allviewassistant.R;
import allview.allviewassistant.skills.AlarmSkill;
import allview.allviewassistant.skills.CallSkill;
import allview.allviewassistant.skills.ChristianCalendarSkill;
import allview.allviewassistant.skills.CinemagiaSkill;
import allview.allviewassistant.skills.HoroscopSkill;
import allview.allviewassistant.skills.ItemListSkill;
import allview.allviewassistant.skills.ListSkill;
import allview.allviewassistant.skills.OnomasticSkill;
import allview.allviewassistant.skills.SearchSkill;
import allview.allviewassistant.skills.SmsSkill;
import allview.allviewassistant.skills.StiriSkill;
import allview.allviewassistant.skills.VerticalListSkill;
import allview.allviewassistant.skills.WeatherSkill;
import allview.allviewassistant.skills.YoutubeSkill;
import allview.allviewassistant.util.ChatMessage;
import allview.allviewassistant.util.ComandManager;
import allview.allviewassistant.util.CustomHorizontalScrollView;
import allview.allviewassistant.util.MenuItemManager;
import allview.allviewassistant.util.SuggestionManager;
import allview.allviewassistant.util.VoiceManager;

import android.app.Activity;
import android.graphics.Point;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adapter for holding all chat boxes, suggestions and skill boxes
 */

public class MainHistoryAdapter extends BaseAdapter {
    /**
     * Static, so the flag is shared by every adapter instance. It is only cleared after a
     * progressive animation has started.
     */
    private static boolean isInOnResume; //boolean that specifies if the boxes will be animated or not. Compating from when onResume was called
    /**
     * Static and reset to 0 by every constructor, so each new adapter resets it for all instances.
     */
    private static int noOfProgressives;

    ArrayList<ChatMessage> elements;
    LayoutInflater inflter;
    Activity context;
    TextView lastTextViewFromUser;
    CustomHorizontalScrollView horizontalScrollView;

    boolean showSuggestions = false;

    ListView listView;

    CountDownTimer countDownTimer;
    ImageView cancelCircle;
    JSONObject delayedJO;
    ChatMessage delayedMessage;
    boolean countDownTimerCanceled = true;

    public MainHistoryAdapter(Activity context, ArrayList<ChatMessage> contentList, ListView listView,
                              CustomHorizontalScrollView horizontalScrollView) {
        this.context = context;
        elements = contentList;
        this.listView = listView;
        this.horizontalScrollView = horizontalScrollView;
        inflter = (LayoutInflater.from(context));
        noOfProgressives = 0;
    }

    @Override
    public int getCount() {
        if (showSuggestions) {
            // This extra row is the one getView treats as position == elements.size().
            return elements.size() + 1; //+1 for the suggestions box
        } else
            return elements.size();
    }

    @Override
    public Object getItem(int i) {
        // Negative positions and positions at or past elements.size() (including the suggestion
        // row) give null.
        if (i >= 0)
            try {
                if (i < elements.size())
                    return elements.get(i);
            } catch (ArrayIndexOutOfBoundsException e) {
                e.printStackTrace();
                return null;
            }
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        View returnedView = null;

        // This row only exists while showSuggestions is true, because getCount adds it.
        if (position == elements.size()) { //see if it's the last item in history, and its suggestion box
            SuggestionManager sm = SuggestionManager.getInstance();
            // Suggestions built from the last message are used only when the list is non-empty and
            // the last message is not from the user.
            if (elements.size() != 0 && !elements.get(elements.size() - 1).is_from_user())  //if the last item was from AVI (so we need to generate suggestions after AVI) we use new suggestion items
                return sm.generateView(context, inflter, elements.get(elements.size() - 1));
            else  //if it's the first item in the list or the last elem wasn't from AVI we use default suggetion items
                return sm.generateView(context, inflter);
        }

        if (elements.get(position).getType().equalsIgnoreCase("CHAT")) { //if chat bubble
            ChatMessage singleContent = elements.get(position);

            if (singleContent.is_from_user()) { //see if user's chat bubble
                returnedView = inflter.inflate(R.layout.chat_from_user, null); //inflate user bubble

            } else { //AVI's chat bubble
                if (singleContent.getJsonObject() == null)
                    returnedView = inflter.inflate(R.layout.chat_from_avi, null);
                else {
                    if (singleContent.getJsonObject()
                            .has("message")) //see if chat bubble has the white chat icon on the left of the bubble
                        returnedView = inflter.inflate(R.layout.chat_from_avi, null); //inflate bubble with icon
                    else
                        returnedView = inflter.inflate(R.layout.chat_from_avi_no_height, null); //infalte bubble without icon
                }

                //for the first elem (in the first history list), we give al the remaning height in top padding so it's placed on top of the chat list
                if (position == 0 && elements.size() < 6) {
                    Display display = context.getWindowManager().getDefaultDisplay();
                    Point size = new Point();
                    display.getSize(size);
                    View rootLayout = returnedView.findViewById(R.id.root_layout);
                    rootLayout.setPadding(0, size.y - 200, 0, 0);
                }

                //see if we have a jsonobject and if there's a value for delay (if yes, then we have commands that will be delayed)
                try {
                    // Example: with delay 5000 and timestamp T, the cancel circle is shown only
                    // while the current time is before T + 7000.
                    if (singleContent.getJsonObject() != null && singleContent.getJsonObject().has("delay"))
                        if (System.currentTimeMillis() < singleContent.getTimestamp() + singleContent.getJsonObject()
                                .getInt("delay") + 2000) { //if we need to delay then add 2000 because the delayed command is shown 2000 ms from the last chat bubble
                            returnedView.findViewById(R.id.cancel_layout).setVisibility(View.VISIBLE);

                            cancelCircle = returnedView.findViewById(R.id.cancel_circle);

                            // One full turn takes "delay" ms and repeats until cleared in onFinish
                            // or onClick.
                            RotateAnimation animation = new RotateAnimation(0f, 360f,
                                    RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
                            animation.setInterpolator(new LinearInterpolator());
                            animation.setDuration(singleContent.getJsonObject().getInt("delay"));
                            animation.setRepeatCount(Animation.INFINITE);

                            cancelCircle.startAnimation(animation);

                            // cancelCircle, countDownTimer and delayedJO are single fields, so
                            // only the most recently bound delayed bubble is tracked.
                            delayedJO = singleContent.getJsonObject();

                            // A rebind of the same bubble keeps its timer, so a tapped cancel holds.
                            if (singleContent != delayedMessage) {
                                delayedMessage = singleContent;
                                // The total time and the tick interval are both "delay", so onFinish
                                // fires after "delay" ms.
                                countDownTimer = new CountDownTimer(singleContent.getJsonObject().getInt("delay"),
                                        singleContent.getJsonObject().getInt("delay")) {
                                    @Override
                                    public void onTick(long l) {
                                    }

                                    @Override
                                    public void onFinish() {
                                        System.out.println("cont down finish");
                                        cancelCircle.clearAnimation();
                                        // The command runs only if the cancel circle was not tapped
                                        // first.
                                        if (!countDownTimerCanceled)
                                            ComandManager.runCommand(context, delayedJO);
                                    }
                                };
                                countDownTimer.start();
                                // The flag is cleared after start(), so onFinish runs the command
                                // unless onClick sets it back to true.
                                countDownTimerCanceled = false;
                            }

                            cancelCircle.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    cancelCircle.clearAnimation();
                                    System.out.println("cont down cancel");
                                    countDownTimer.cancel();
                                    countDownTimerCanceled = true;
                                }
                            });
                        }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            TextView bubbleText = returnedView.findViewById(R.id.textView); //find tet bubble and set the chat text
            // capitaliseSentence needs at least one character, so this check must stay in front of
            // it.
            if (singleContent.getMessage() != null && singleContent.getMessage().length() > 0) {
                // Spell checking only happens for the newest element, so older bubbles never
                // rewrite the user's last message.
                if (singleContent.getJsonObject() != null && singleContent.getJsonObject()
                        .has("spell_checked") && (position == elements.size() - 1)) //check if it needs to be spell checked
                    checkForSpellCheck(singleContent);

                setTextInChatBox(bubbleText, capitaliseSentence(singleContent.getMessage()), position);
            } else { //no text, chat bubble only contains an icon (or calendar icon etc.) so we need to check if it needs to be spellchecked
                if (singleContent.getJsonObject() != null && singleContent.getJsonObject()
                        .has("spell_checked") && (position == elements.size() - 1) && !singleContent
                        .getIsFromUser())
                    checkForSpellCheck(singleContent);
            }
        } else if (elements.get(position).getType().equalsIgnoreCase("SEARCH_BOX"))
            return SearchSkill.generateView(context, inflter, elements.get(position), horizontalScrollView);
        else if (elements.get(position).getType().equalsIgnoreCase("HOROSCOPE_BOX"))
            returnedView = HoroscopSkill.generateView(context, inflter, elements.get(position));
        else if (elements.get(position).getType().equalsIgnoreCase("WEATHER_BOX"))
            returnedView = WeatherSkill.generateView(context, inflter, elements.get(position));
        else if (elements.get(position).getType().equalsIgnoreCase("CALL_BOX"))
            return CallSkill.generateView(context, inflter, elements.get(position), horizontalScrollView);
        else if (elements.get(position).getType().equalsIgnoreCase("SMS_BOX"))
            return SmsSkill.generateView(context, inflter, elements.get(position), horizontalScrollView);
        else if (elements.get(position).getType().equalsIgnoreCase("STIRI_BOX"))
            return StiriSkill.generateView(context);
        else if (elements.get(position).getType().equalsIgnoreCase("ALARM_BOX"))
            returnedView = AlarmSkill
                    .generateView(context, elements.get(position).getJsonObject(), position == elements.size() - 1,
                            false, false);
        else if (elements.get(position).getType().equalsIgnoreCase("REMINDER_BOX"))
            returnedView = ListSkill
                    .generateView(1, context, elements.get(position).getJsonObject(),
                            position == elements.size() - 1, position == elements.size() - 1, false);
        else if (elements.get(position).getType().equalsIgnoreCase("TODO_BOX"))
            returnedView = ListSkill
                    .generateView(2, context, elements.get(position).getJsonObject(),
                            position == elements.size() - 1, position == elements.size() - 1, false);
        else if (elements.get(position).getType().equalsIgnoreCase("SHOPPING_BOX"))
            returnedView = ListSkill
                    .generateView(3, context, elements.get(position).getJsonObject(),
                            position == elements.size() - 1, position == elements.size() - 1, false);
        else if (elements.get(position).getType().equalsIgnoreCase("CALENDAR_BOX"))
            returnedView = ChristianCalendarSkill.generateView(context, inflter, elements.get(position));

        else if (elements.get(position).getType().equalsIgnoreCase("YOUTUBE_BOX"))
            return YoutubeSkill.generateView(context, inflter, elements.get(position), horizontalScrollView);
        else if (elements.get(position).getType().equalsIgnoreCase("ONOMASTIC_BOX"))
            returnedView = OnomasticSkill.generateView(context, inflter, elements.get(position));

        else if (elements.get(position).getType().equalsIgnoreCase("GENERIC_VERTICAL_BOX"))
            returnedView = VerticalListSkill
                    .generateView(context, position == elements.size() - 1, elements.get(position));

        else if (elements.get(position).getType().equalsIgnoreCase("ITEM_LIST_BOX"))
            returnedView = ItemListSkill.generateView(context, position == elements.size() - 1, elements.get(position));

        else if (elements.get(position).getType().equalsIgnoreCase("MENU_ITEMS_BOX"))
            returnedView = MenuItemManager.getInstance().generateView(context, inflter, elements.get(position));
        else if (elements.get(position).getType().equalsIgnoreCase("CINEMAGIA"))
            returnedView = CinemagiaSkill.generateView(context, inflter, elements.get(position), horizontalScrollView);
        else
            returnedView = inflter.inflate(R.layout.chat_from_avi, null);
        // Returning false leaves the row's own touch handling in place. The event is also passed
        // to the horizontal scroll view.
        returnedView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                horizontalScrollView.setScrolling(true);
                horizontalScrollView.onTouchEvent(event); //pass touch to the scroll view for the skill boxes scrolling effect
                return false;
            }
        });
        return returnedView;
    }

    /**
     * Set the text for a newly added chat bubble. See if the text should be set all at once, or with the progressive text effect
     */
    private void setTextInChatBox(TextView textView, String text, int position) {
        //set the text. If it's the last entry (and the latest entry) in the screen chat history, then show text using progregssive effect
        if (position == elements.size() - 1 && elements.get(elements.size() - 1)
                .is_from_user()) //check if it's the last element on screen
        {
            // Kept so the newest user bubble can be updated later.
            this.lastTextViewFromUser = textView; //save reference for last textview in case of needed refrsh

            if (elements.get(elements.size() - 1).getmInputType() != null) //check if we have an input type
            {
                //check if the last elem was put in by voice recognition or by text
                if (elements.get(elements.size() - 1).getmInputType().toLowerCase().equalsIgnoreCase("voice")) { //see if we have a vooice entered command
                    if (!getIsInOnResume() && getShowSuggestions()) { //make sure we are not in onResume, if we are, there's NO animation
                        progressiveText(textView, text);
                        // Cleared once, so later rebinds follow the normal rule.
                        setIsInOnResume(false);
                    } else
                        textView.setText(text);
                } else
                    textView.setText(text);
            } else
                textView.setText(text);
        } else
            textView.setText(text);
    }

    //do the animation for the last text from the user
    private void progressiveText(final TextView textView, String text) {
        // Never more than 10 steps. Shorter text takes one step per character, e.g. "Hi" takes 2
        // steps.
        this.progressiveText(textView, text, 0, Math.min(10, text.length()));
    }

    /**
     * Recursive function to do the text progressive effect (split the text in max 10 parts and animate the text with a small delay in between)
     */
    private void progressiveText(final TextView textViewFinal, final String text, final int step,
                                 final int maxSteps) {
        int newStep = step + 1; //increment current step
        // Example: 25 characters in 10 steps give 2, 4, ... 18 characters, then all 25 on the last
        // step. The integer division can leave a remainder that only the last step shows.
        int progressionIndex = (step == maxSteps - 1 ? text.length() : text.length() / maxSteps * newStep); //see the new progression index

        textViewFinal.setText(text.substring(0, progressionIndex)); //change text

        if (newStep < maxSteps) { //see if we have more steps
            // Each step waits 50 to 149 ms, because floor(random * 100) is 0 to 99.
            new Handler().postDelayed(new Runnable() { //do the progression with a small delay between them
                @Override
                public void run() {
                    progressiveText(textViewFinal, text, newStep, maxSteps);
                }
            }, (long) (Math.floor(Math.random() * 100) + 50));
        }
    }

    /**
     * Replace all entries
     */
    public void replaceElements(ArrayList<ChatMessage> newElements) {
        // The adapter keeps the given list itself and does not copy it.
        elements = newElements;
        this.notifyDataSetChanged();
    }

    public static void setIsInOnResume(boolean isInOnResume1) {
        isInOnResume = isInOnResume1;
    }

    public static boolean getIsInOnResume() {
        return isInOnResume;
    }

    /**
     * Remove the last chat box from the ListView
     */
    public void removeLastElement() {
        // The result is a new list holding all but the last element. After this the adapter no
        // longer shares the list it was given. An empty list stays empty.
        ArrayList<ChatMessage> newElements = new ArrayList<>();

        int newCount = 0;
        for (ChatMessage chatMessage : elements) {
            if (newCount != elements.size() - 1)
                newElements.add(chatMessage);

            newCount++;
        }

        elements = newElements;
        this.notifyDataSetChanged();
    }

    /**
     * Capitalize the first letter of a words sentence
     */
    public String capitaliseSentence(String message) {
        // Throws on an empty string. Only the first character changes, e.g. "salut ce faci"
        // becomes "Salut ce faci".
        return message.substring(0, 1).toUpperCase() + message.substring(1);
    }

    /**
     * Check if we have a spellchecked message. If we do, then replace the last user chat bubble text with a completed command, and start it
     */
    public void checkForSpellCheck(ChatMessage singleContent) {
        // Without a stored last user message nothing is changed.
        if (VoiceManager.getInstance().hasLastMessageFromUser()) //check if it's the last message from the user
        {
            ChatMessage oldLastMessage = VoiceManager.getInstance().getLastMessageFromUser();
            try {
                // The text becomes the "spell_checked" value. Timestamp, type, feedback, JSON and
                // input type are kept from the old message.
                VoiceManager.updateLastTwoMessagesWithoutRefresh(
                        new ChatMessage(singleContent.getJsonObject().getString("spell_checked"),
                                oldLastMessage.is_from_user(), oldLastMessage.getTimestamp(), oldLastMessage.getType(),
                                oldLastMessage.hasFeedabck(), oldLastMessage.getJsonString(),
                                oldLastMessage.getmInputType()), singleContent);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Add an entry to the list and refresh
     */
    public void addElement(ChatMessage singleContent) {
        elements.add(singleContent);
        this.notifyDataSetChanged();
        // While suggestions are showing, this selects the suggestion row rather than the new
        // element.
        listView.setSelection(getCount() - 1);
    }

    /**
     * Show the default suggestions
     */
    public void showSuggestions() {
        showSuggestions = true;
        this.notifyDataSetChanged();
        // Scrolls to the suggestion row, which getCount now includes.
        listView.setSelection(getCount() - 1);
    }

    /**
     * Hide the suggestions
     */
    public void hideSuggestions() {
        showSuggestions = false;
        this.notifyDataSetChanged();
    }

    /**
     * Return if the suggestions are showing
     */
    public boolean areSuggestionsShowing() {
        return showSuggestions;
    }

    /**
     * Same as areSuggestionsShowing()
     */
    public boolean getShowSuggestions() {
        return showSuggestions;
    }

    /**
     * Used for main history scrollview
     */
    public void scrollToRight() {
        // The list is rotated in place without notifyDataSetChanged, so the caller must refresh.
        // Example: [A, B, C] becomes [B, C, A].
        if (elements.size() > 0) {
            ChatMessage elementToMove = elements.get(0);
            elements.remove(0);
            elements.add(elementToMove);

        }
    }

    /**
     * Used for main history scrollview
     */
    public void scrollToLeft() {
        // The list is rotated in place without a refresh. Example: [A, B, C] becomes [C, A, B].
        if (elements.size() > 0) {
            ChatMessage elementToMove = elements.get(elements.size() - 1);
            elements.remove(elements.size() - 1);
            elements.add(0, elementToMove);
        }

    }

    public void setArray(ArrayList<ChatMessage> newArr) {
        // Every entry is copied with input type "text", so restored bubbles never get the
        // progressive effect. Each addElement call also refreshes and scrolls the list.
        elements = new ArrayList<ChatMessage>();

        for (int i = 0; i < newArr.size(); i++) {
            addElement(new ChatMessage(
                    newArr.get(i).getMessage(),
                    newArr.get(i).is_from_user(),
                    newArr.get(i).getTimestamp(),
                    newArr.get(i).getType(),
                    newArr.get(i).hasFeedabck(),
                    newArr.get(i).getJsonString(),
                    "text")
            );
        }
    }
}
