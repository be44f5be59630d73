/*
 * Mutable per-chat holder with defaults: last message id -1, zero timestamps, 1 for trackMode and
 * pendingCount, and a null label.
 */
package unnamed;

public final class ChatState
{
    public int lastMessageId = -1;
    public long createdAt = 0;
    public long updatedAt = 0;
    public int trackMode = 1;
    public int pendingCount = 1;
    public int friendType = 0;
    public String label;

    public ChatState()
    {
        updatedAt = 0;
        createdAt = 0;
        label = null;
    }

    @Override
    public String toString()
    {
        return super.toString();
    }
}
