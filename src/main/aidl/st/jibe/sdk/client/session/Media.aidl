package st.jibe.sdk.client.session;

parcelable Media;
