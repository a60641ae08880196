// Cloud code of the local Parse server stand-in.
