package st.jibe.sdk.client.group;

parcelable GroupInfo;
