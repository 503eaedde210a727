package st.jibe.sdk.client.events;

parcelable Event;
