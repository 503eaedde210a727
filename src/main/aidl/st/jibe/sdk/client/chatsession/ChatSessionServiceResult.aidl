package st.jibe.sdk.client.chatsession;

parcelable ChatSessionServiceResult;
