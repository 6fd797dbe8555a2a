package com.Soldeno.LaguLetto;

/**
 * How podcast episodes are played: STREAM plays them from the network.
 */
public enum PlayerType {
	STREAM
}
