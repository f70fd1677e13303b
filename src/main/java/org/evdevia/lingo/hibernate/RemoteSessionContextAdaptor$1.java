package org.evdevia.lingo.hibernate;

/*package*/class RemoteSessionContextAdaptor_1 {
}
