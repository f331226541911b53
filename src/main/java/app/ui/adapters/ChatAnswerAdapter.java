/*
 * Shows a list of answer strings as buttons in a RecyclerView. setAnswers stores the list, and
 * getItemCount reports its size, or zero while no list is set. onCreateViewHolder inflates one row
 * whose root view is the button. onBindViewHolder routes each position through bindAnswer to the
 * holder, which sets the button text and passes the button to the base adapter's setupItemView.
 */
package app.ui.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import com.zenrenix.taxophone.R;

import java.util.List;

import recycler.BaseAdapter;

public class ChatAnswerAdapter extends BaseAdapter
{
    // -----------------------------------------------------------------------
    // Binding
    // -----------------------------------------------------------------------

    public void bindAnswer(final ChatAnswerViewHolder holder, int position)
    {
        // The position indexes the answers list directly, so it stays in range only while the list
        // has not shrunk since the RecyclerView last read getItemCount.
        holder.bindAnswerText(answers.get(position), position);
    }

    // -----------------------------------------------------------------------
    // ChatAnswerViewHolder
    // -----------------------------------------------------------------------

    public class ChatAnswerViewHolder extends RecyclerView.ViewHolder
    {
        private final Button answerButton;

        public ChatAnswerViewHolder(View view)
        {
            super(view);
            // The inflated layout's root must itself be a Button; any other root type fails this
            // cast with a ClassCastException.
            this.answerButton = (Button) view;
        }

        public void bindAnswerText(String text, int position)
        {
            this.answerButton.setText(text);
            setupItemView(this.answerButton, position);
        }
    }

    // -----------------------------------------------------------------------
    // Public methods
    // -----------------------------------------------------------------------

    @Override
    public ChatAnswerViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View view = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.list_item_chat_answer, parent, false);
        return new ChatAnswerViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        // The cast holds because onCreateViewHolder creates only ChatAnswerViewHolder instances.
        bindAnswer((ChatAnswerViewHolder) holder, position);
    }

    @Override
    public int getItemCount()
    {
        // A null list yields zero rows, so bindAnswer is never reached before setAnswers has been
        // called.
        return answers != null
                ? answers.size()
                : 0;
    }

    public void setAnswers(List<String> answers)
    {
        // Only the reference is stored and no change notification is sent here, so the shown rows
        // update only when the caller notifies the adapter.
        this.answers = answers;
    }

    // -----------------------------------------------------------------------
    // Private fields
    // -----------------------------------------------------------------------

    private List<String> answers;
}
