/*
 * Lets an object write itself to a Pack and read itself back from an Unpack, alongside an int from
 * getUri.
 */
package com.syroren._internals.yyp.packet;

public interface Marshallable {
	int getUri();

	void marshall(Pack packet);

	void unmarshall(Unpack packet);
}
