package st.jibe.sdk.client.contacts;

parcelable ContactsServiceResult;
