package st.jibe.sdk.client.chatsession.message;

parcelable ChatMessage;
